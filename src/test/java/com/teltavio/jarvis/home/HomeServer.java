/*
 * Serves every path on a free loopback port with the current answer and status, and appends each
 * request's raw path and query to requests. Tests point the app's URLs at url(path), may change
 * answer or status between requests, and must close it to stop the server.
 */
package com.teltavio.jarvis.home;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The user's home server in the tests: on 127.0.0.1, it answers every GET with one text and records the paths asked. */
public class HomeServer implements AutoCloseable {

    /**
     * Written on the server's thread and read by the test's, hence a copy-on-write list; a request
     * with no query is recorded with the text null after the '?'.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String answer = "OK";
    public volatile int status = 200;
    private final HttpServer server;

    public HomeServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
