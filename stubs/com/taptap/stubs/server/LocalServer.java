// Stand-in for the servers the SDKs talk to (they can't be had here): one small HTTP server on the
// loopback address with in-memory state. Each module's endpoints live in their own class in this package and are added
// with handle(path, handler). The address is a setting: System property "taptap.server.url".
package com.taptap.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class LocalServer {
    public static final String URL_PROPERTY = "taptap.server.url";

    private static LocalServer running;

    private final HttpServer server;
    /** Each request the server answered, as "METHOD path?query body", for tests and the example host. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty(URL_PROPERTY, baseUrl());
    }

    /** Starts the server once per JVM and points the setting at it. */
    public static synchronized LocalServer start() {
        if (running == null) {
            try {
                running = new LocalServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Adds (or replaces) the handler of one path prefix. */
    public synchronized void handle(String path, Handler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException ignored) {
            // not there yet
        }
        server.createContext(path, exchange -> serve(exchange, handler));
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        String body = read(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        Response response;
        try {
            response = handler.handle(new Request(exchange, path, query, body));
        } catch (RuntimeException e) {
            response = new Response(500, "{\"success\":false,\"error\":\"" + e + "\"}");
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public interface Handler {
        Response handle(Request request);
    }

    public static final class Request {
        public final HttpExchange exchange;
        public final String path;
        public final String query;
        public final String body;

        Request(HttpExchange exchange, String path, String query, String body) {
            this.exchange = exchange;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** One query parameter, URL-decoded, or null. */
        public String param(String name) {
            if (query == null) return null;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    public static final class Response {
        public final int status;
        public final String body;
        public final String contentType;

        public Response(int status, String body) {
            this(status, body, "application/json; charset=utf-8");
        }

        public Response(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }
}
