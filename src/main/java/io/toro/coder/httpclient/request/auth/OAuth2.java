/*
 * Keeps one access token, null until set, as a plain string; getType answers OAUTH2, and the
 * inherited shallow clone copies it.
 */
package io.toro.coder.httpclient.request.auth;

/**
 * OAuth 2.0 authentication with an access token.
 */
public class OAuth2 extends AbstractAuth {
    private String accessToken;

    @Override
    public AuthType getType() {
        return AuthType.OAUTH2;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
