/*
 * Describes a fluent HTTP fetch: each setter returns the Connection so calls can chain, and get()
 * performs the request and returns a parsed jsoup Document, declaring IOException. Nested types
 * describe the response, the header and URL access that messages share, and the request methods.
 */
package app.http;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.jsoup.nodes.Document;

public interface Connection {

    Connection url(String url);

    Connection ignoreHttpErrors(boolean ignoreHttpErrors);

    Connection userAgent(String userAgent);

    Connection timeout(int millis);

    Connection followRedirects(boolean followRedirects);

    Connection ignoreContentType(boolean ignoreContentType);

    interface Response extends HttpMessage {
        String getStatusText();

        String getBody();

        Collection getCookies();
    }

    /**
     * POST, PUT, DELETE and PATCH are flagged as carrying a body; GET, HEAD, OPTIONS and TRACE are
     * not.
     */
    enum Method {
        GET(false),
        POST(true),
        PUT(true),
        DELETE(true),
        PATCH(true),
        HEAD(false),
        OPTIONS(false),
        TRACE(false)
        ;

        private final boolean hasBody;

        Method(boolean hasBody) {
            this.hasBody = hasBody;
        }

        // Whether a request with this method carries a body.
        public final boolean allowsBody() {
            return hasBody;
        }
    }

    interface Executable extends HttpMessage {
        public Document execute() throws IOException;
    }

    interface HttpMessage {
        URL getUrl();
        HttpMessage setUrl(URL url);
        String getHeader(String name);
        Map getHeaders();
        HttpMessage addHeader(String name, String value);
    }

    Document get() throws IOException;
}
