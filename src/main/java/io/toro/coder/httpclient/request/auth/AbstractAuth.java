package io.toro.coder.httpclient.request.auth;

/**
 * The authentication settings of a request, one subclass for each kind.
 */
public abstract class AbstractAuth implements Cloneable {

    public enum AuthType {
        NO_AUTH, BASIC, OAUTH1, OAUTH2, INTEGRATE_SESSION
    }

    public abstract AuthType getType();

    @Override
    public AbstractAuth clone() {
        try {
            return (AbstractAuth) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
