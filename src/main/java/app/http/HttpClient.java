/*
 * Static entry point; connect hands the URL to HttpConnection.open.
 */
package app.http;

import transport.HttpConnection;

public abstract class HttpClient {
    public static Connection connect(String url) {
        return HttpConnection.open(url);
    }
}
