/*
 * Holds a user name and password for basic auth as given, with no encoding or checks; both start
 * null, and the inherited shallow clone yields an independent copy of these immutable strings.
 */
package io.toro.coder.httpclient.request.auth;

/**
 * HTTP basic authentication with a user name and a password.
 */
public class BasicAuth extends AbstractAuth {
    private String username;
    private String password;

    @Override
    public AuthType getType() {
        return AuthType.BASIC;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
