package io.toro.coder.httpclient.request.body;

/**
 * A body sent as the text it holds. The type starts as RAW.
 */
public class RawTextBody extends AbstractHttpBody {

    public enum Type {
        RAW
    }

    private String rawText;
    private Type type = Type.RAW;

    @Override
    public BodyType getBodyType() {
        return BodyType.RAW_TEXT;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
