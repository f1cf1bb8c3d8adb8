/*
 * Keeps one session id, null until set; getType answers INTEGRATE_SESSION, the type under which
 * HttpRequest.getAuth returns this object.
 */
package io.toro.coder.httpclient.request.auth;

/**
 * Authentication through the id of an existing session.
 */
public class IntegrateSessionAuth extends AbstractAuth {
    private String sessionId;

    @Override
    public AuthType getType() {
        return AuthType.INTEGRATE_SESSION;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
