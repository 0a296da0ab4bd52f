// Stand-in for the guide host http://tvdata.example, which can't be had here: a local HTTP server
// (the JDK's com.sun.net.httpserver) that serves the data files under stubs/data by request path.
// start() points the JVM's proxy settings (http.proxyHost, http.proxyPort) at it, so that the
// app's tvdata.example URLs reach it unchanged.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Locale;

public final class GuideServer {
    private static final Path DATA = Paths.get("stubs/data");
    private static HttpServer server;

    /**
     * Starts the server once a JVM, on a free loopback port, and points the HTTP proxy at it.
     */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", GuideServer::serve);
            server.start();
        }
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * A path without an extension, trailing slash dropped, is a page (.html). A listing asked for
     * with ?date=yyyy-MM-dd is the page of that weekday (path-sunday.html) where there is one.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().replaceAll("^/|/$", "");
        Path file = DATA.resolve(path.contains(".") ? path : path + ".html");
        String query = uri.getQuery();
        if (query != null && query.startsWith("date=")) {
            String day = LocalDate.parse(query.substring(5)).getDayOfWeek().name().toLowerCase(Locale.ROOT);
            Path dayFile = DATA.resolve(path + "-" + day + ".html");
            if (Files.exists(dayFile)) {
                file = dayFile;
            }
        }
        boolean found = Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes();
        String name = file.toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
