/*
 * Serves the test tracks over HTTP, with every path handled by serve. Tests build URLs with url
 * while the server runs and stop it with close.
 */
package com.caldedex.jaipongdangdut;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * An HTTP server on 127.0.0.1 for the tests: it serves the files of tracks/ as audio/mpeg, /page
 * as text/html, /slow as audio that comes in pieces, and 404 for the rest.
 */
class TrackServer implements AutoCloseable {

    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the port that was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Drops the leading slash, so a request for "/" gives an empty name and gets a 404.
        String name = exchange.getRequestURI().getPath().substring(1);
        Path file = Paths.get("tracks", name);
        try (OutputStream out = exchange.getResponseBody()) {
            if (name.equals("page")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // A length of 0 sends the body chunked.
                exchange.sendResponseHeaders(200, 0);
                out.write("<html></html>".getBytes());
            } else if (name.equals("slow")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares 409600 bytes, that is 100 pieces of 4096, and sends them over about ten
                // seconds.
                exchange.sendResponseHeaders(200, 100 * 4096);
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(100);
                }
            } else if (!name.isEmpty() && Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, out);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
