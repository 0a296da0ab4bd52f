/*
 * IOException for an HTTP status, with message suffixed like "Fetch failed. Status=404, URL=[u]".
 */
package app.http;

import java.io.IOException;

public class HttpStatusException extends IOException {
    private final int statusCode;
    private final String url;

    public HttpStatusException(String message, int statusCode, String url) {
        super(message + ". Status=" + statusCode + ", URL=[" + url + "]");
        this.statusCode = statusCode;
        this.url = url;
    }
}
