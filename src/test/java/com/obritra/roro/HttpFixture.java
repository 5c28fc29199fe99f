/*
 * Serves fixed responses on a loopback port picked by the system, so tests can download without a
 * network. The body is always "content of " plus the path, and the Content-Type follows the path's
 * suffix. Create one, build request URLs with url, then stop it.
 */
package com.obritra.roro;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A local HTTP server for the download tests: /missing* is 404, *.html is HTML, the rest audio.
 */
class HttpFixture {

    final HttpServer server;

    HttpFixture() throws IOException {
        // Port 0 lets the system choose a free port, so url reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("content of " + path).getBytes(StandardCharsets.UTF_8);
            int status = path.startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body length is sent as the content length, so a 404 also carries a body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    void stop() {
        // A delay of 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
