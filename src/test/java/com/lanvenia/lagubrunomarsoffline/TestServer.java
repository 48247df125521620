/*
 * Runs a local HTTP server on an ephemeral loopback port for tests. Each call to serve registers a
 * handler for one path with a fixed status, content type and body, and returns the server so calls
 * can be chained. url builds addresses from the port actually bound, hits counts requests across
 * all paths, and close stops the server without waiting.
 */
package com.lanvenia.lagubrunomarsoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 for the tests: each path answers with a fixed status, type and body. */
final class TestServer implements AutoCloseable {

    final HttpServer server;
    /**
     * One counter is shared by every registered path, so it counts requests to this server as a
     * whole.
     */
    final AtomicInteger hits = new AtomicInteger();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a body; with a gate, half the body is sent and the rest waits for the gate. */
    TestServer serve(String path, int status, String type, byte[] body, CountDownLatch gate) {
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", type);
            // Content-Length always declares the full body, even when gated, so a client holding
            // only the first half keeps waiting for the rest.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With a gate, a 7-byte body sends 3 bytes, flushes them, and sends the remaining
                // 4 once the gate opens.
                out.write(body, 0, gate == null ? body.length : body.length / 2);
                out.flush();
                if (gate != null) {
                    // If the wait times out after 10 seconds, await returns false and the second
                    // half is still written.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    TestServer serve(String path, int status, String type, String body) {
        return serve(path, status, type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once rather than waiting for open exchanges to finish.
        server.stop(0);
    }
}
