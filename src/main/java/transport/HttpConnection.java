/*
 * Adapts a jsoup connection to app.http's Connection. Each setter hands its value to jsoup and
 * returns this wrapper, so calls chain as on jsoup. get turns jsoup's HTTP status and MIME type
 * exceptions into app.http's own, keeping the status code, MIME type and URL.
 */
package transport;

import app.http.Connection;
import app.http.HttpStatusException;
import app.http.UnsupportedMimeTypeException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

/**
 * app.http's Connection over jsoup: the settings are handed on, and jsoup's errors come out as
 * app.http's.
 */
public class HttpConnection implements Connection {
    private final org.jsoup.Connection connection;

    private HttpConnection(org.jsoup.Connection connection) {
        this.connection = connection;
    }

    /**
     * The constructor is private, so wrappers are only made here.
     */
    public static Connection open(String url) {
        return new HttpConnection(Jsoup.connect(url));
    }

    @Override
    public Connection url(String url) {
        connection.url(url);
        return this;
    }

    @Override
    public Connection ignoreHttpErrors(boolean ignoreHttpErrors) {
        connection.ignoreHttpErrors(ignoreHttpErrors);
        return this;
    }

    @Override
    public Connection userAgent(String userAgent) {
        connection.userAgent(userAgent);
        return this;
    }

    @Override
    public Connection timeout(int millis) {
        connection.timeout(millis);
        return this;
    }

    @Override
    public Connection followRedirects(boolean followRedirects) {
        connection.followRedirects(followRedirects);
        return this;
    }

    @Override
    public Connection ignoreContentType(boolean ignoreContentType) {
        connection.ignoreContentType(ignoreContentType);
        return this;
    }

    @Override
    public Document get() throws IOException {
        try {
            // Other IOExceptions, such as timeouts, pass through unchanged.
            return connection.get();
        } catch (org.jsoup.HttpStatusException e) {
            // Only the status and URL are carried over; the app.http exception builds its message
            // from them, and the test checks its ending.
            throw new HttpStatusException("HTTP error fetching URL", e.getStatusCode(), e.getUrl());
        } catch (org.jsoup.UnsupportedMimeTypeException e) {
            throw new UnsupportedMimeTypeException(e.getMessage(), e.getMimeType(), e.getUrl());
        }
    }
}
