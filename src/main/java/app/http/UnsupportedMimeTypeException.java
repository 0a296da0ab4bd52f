/*
 * IOException for a rejected content type; toString appends both, e.g. "...: msg.
 * Mimetype=image/png, URL=u".
 */
package app.http;

import java.io.IOException;

public class UnsupportedMimeTypeException extends IOException {
    private final String mimeType;
    private final String url;

    public UnsupportedMimeTypeException(String message, String mimeType, String url) {
        super(message);
        this.mimeType = mimeType;
        this.url = url;
    }

    @Override
    public String toString() {
        return super.toString() + ". Mimetype=" + mimeType + ", URL=" + url;
    }
}
