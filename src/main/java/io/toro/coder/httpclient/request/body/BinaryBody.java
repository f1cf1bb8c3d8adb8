package io.toro.coder.httpclient.request.body;

/**
 * A body sent as the bytes of a file.
 */
public class BinaryBody extends AbstractHttpBody {
    private String filePath;

    @Override
    public BodyType getBodyType() {
        return BodyType.BINARY;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
