/*
 * Serves two fixed HTML pages from UiPage over HTTP on the loopback address only, so other
 * machines cannot connect. Each page's SHA-256 constant, quoted, is sent as its ETag, and a
 * request whose If-None-Match matches it exactly gets 304 with no body. main starts the server on
 * the port argument, or 8080 when there is none, and prints the address. The tests call start
 * directly with port 0.
 */
package com.evvemex.kit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves the two controller pages on this computer (loopback only): java -jar evvemex-kit.jar [port]. */
final class UiServer {
    private UiServer() {}

    public static void main(String[] args) throws IOException {
        // A non-numeric argument throws NumberFormatException. Port 0 lets the system pick a free
        // port, and getAddress().getPort() reports the port actually bound.
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EVVEMEX controller: open http://localhost:" + server.getAddress().getPort() + "/");
    }

    static HttpServer start(int port) throws IOException {
        // A backlog of 0 asks for the system default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", UiServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        // Closing the exchange here covers every path, including the early returns for 404 and
        // 304.
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String page;
            String etag;
            if (path.equals("/") || path.equals("/index.html")) {
                page = UiPage.index();
                etag = UiPage.INDEX_SHA256;
            } else if (path.equals("/classic.html")) {
                page = UiPage.classic();
                etag = UiPage.CLASSIC_SHA256;
            } else {
                // A length of -1 tells the server that the response has no body.
                ex.sendResponseHeaders(404, -1);
                return;
            }
            // The comparison below is exact string equality, so only the quoted tag itself
            // matches; any other If-None-Match value gets the full page.
            etag = '"' + etag + '"';
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is the UTF-8 byte count, which can exceed page.length() when the page has
            // non-ASCII characters.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
