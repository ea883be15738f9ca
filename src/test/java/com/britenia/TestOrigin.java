/*
 * Serves as an HTTP origin in tests. A JDK HttpServer on a loopback port chosen by the system
 * sends fixed replies and logs each request. get is a plain client that returns status and body as
 * one string, error replies included.
 */
package com.britenia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local origin on a free loopback port: "/missing..." answers 404 with body "no such file",
 * any other path answers 200 with the body "content of PATH" and header X-Multi "a", "b". It
 * records each request line and body.
 */
public class TestOrigin implements AutoCloseable {

    /**
     * A copy-on-write list, because the server's threads add entries while the test thread reads
     * them. Each entry is "METHOD URI X-Test BODY", with "null" when X-Test is absent.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestOrigin() throws IOException {
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before replying, so it can be recorded.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
            boolean missing = path.startsWith("/missing");
            byte[] reply = (missing ? "no such file" : "content of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Multi", "a");
            exchange.getResponseHeaders().add("X-Multi", "b");
            // A fixed length taken from the reply bytes, e.g. "content of /a" is 13 bytes.
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * "STATUS BODY" of a request; headers are given as name, value pairs.
     */
    public static String get(String url, String method, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Takes headers as name, value pairs, so it expects an even count.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        int code = connection.getResponseCode();
        // Error replies are read from the error stream, e.g. "/missing" gives "404 no such file".
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return code + " " + body;
    }

    @Override
    public void close() {
        // Stops without waiting for exchanges in progress.
        server.stop(0);
    }
}
