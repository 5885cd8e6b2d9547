package com.telsaria.dadjujaloux.dadju.mp3.musicfrench.dadju.musica.letra.dadju;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The world's part: a loopback HTTP server for the tests' playlist files; others get a 404. */
final class ListServer implements AutoCloseable {

    /**
     * The server thread reads this map while the test writes it, hence a concurrent map.
     */
    final Map<String, String> files = new ConcurrentHashMap<>();
    // Runs while a request waits for its answer, as the app's work goes on.
    volatile Runnable onRequest;

    private final HttpServer server;

    ListServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Runs on the server's thread before the answer is sent, so a test can change the
            // app's state while a request is waiting.
            if (onRequest != null) onRequest.run();
            String body = files.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body; writing the empty array afterwards adds
            // nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
