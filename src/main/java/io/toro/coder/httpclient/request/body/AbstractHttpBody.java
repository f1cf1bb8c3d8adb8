package io.toro.coder.httpclient.request.body;

/**
 * The body of a request, one subclass for each kind.
 */
public abstract class AbstractHttpBody implements Cloneable {

    public enum BodyType {
        RAW_TEXT, FORM_DATA, FORM_URL_ENCODED, BINARY
    }

    public abstract BodyType getBodyType();

    @Override
    public AbstractHttpBody clone() {
        try {
            return (AbstractHttpBody) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
