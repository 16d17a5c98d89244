package today.katha;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web server on this machine for the tests. It is also the HTTP proxy for every address off this
 * machine, and https URLs are fetched as http, so that whatever the app asks of an outside site
 * comes here and no test reaches one.
 */
class LocalServer implements AutoCloseable {
    static {
        try {
            // Returns null for every other protocol, so their default handlers stay. An https URL
            // becomes http with the same host and file (path and query) and the default port, so
            // the proxy settings below bring it here.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", url.getHost(), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    private final HttpServer server;
    /**
     * Path to {status, body, headers} plus a fourth element only when the connection is to be cut.
     */
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /** The headers of each request, by the URL that it asked for. */
    final Map<String, Headers> requests = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Port 0 takes any free port; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        for (String scheme : new String[] {"http", "https"}) {
            // Addresses on this machine are outside the JDK's default proxy list, so url() is
            // reached directly while other hosts come through the proxy.
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    /** Answers requests for the path with the status, headers (name, value, ...) and body. */
    LocalServer answer(String path, int status, byte[] body, String... headers) {
        // A later answer for the same path replaces the earlier one.
        answers.put(path, new Object[] {status, body, headers});
        return this;
    }

    /** Answers requests for the path with the start of a body, then breaks the connection. */
    LocalServer cut(String path, byte[] start) {
        answers.put(path, new Object[] {200, start, new String[0], true});
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String asked = exchange.getRequestURI().toString();
        // A direct request asks for a bare path, so it is keyed by this server's full URL; a
        // proxied one already asks for the absolute URL. A repeat request replaces the stored
        // headers.
        requests.put(asked.startsWith("/") ? url(asked) : asked, exchange.getRequestHeaders());
        // Matched on the path alone, so host and query don't matter; unknown paths get 404 with an
        // empty body.
        Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, new byte[0], new String[0]});
        String[] headers = (String[]) answer[2];
        // Names and values come in pairs; an odd count throws.
        for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        byte[] body = (byte[]) answer[1];
        if (answer.length > 3) {
            // A chunked body without its last chunk: the server closes the connection when the handler throws.
            exchange.sendResponseHeaders((int) answer[0], 0);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().flush();
            throw new IOException("connection cut");
        }
        // A length of 0 would mean chunked, so an empty body must be sent as -1.
        exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // The proxy properties stay set after stop, so outside hosts then fail to connect.
        server.stop(0);
    }
}
