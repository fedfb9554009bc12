/*
 * Checks UiServer over real HTTP on a free loopback port. Each page path must return its UiPage
 * text with the UTF-8 HTML content type and its quoted hash as ETag, and repeating the request
 * with that ETag must give 304 with an empty body. The test also checks that one page's ETag does
 * not match another page and that unknown paths, including /classic without .html, get 404.
 */
package com.evvemex.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

class UiServerTest {
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * A null ifNoneMatch sends the request without that header.
     */
    private HttpResponse<String> get(int port, String path, String ifNoneMatch) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (ifNoneMatch != null) {
            req.header("If-None-Match", ifNoneMatch);
        }
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesBothPagesWithTheirVersionAsETag() throws Exception {
        HttpServer server = UiServer.start(0);
        int port = server.getAddress().getPort();
        try {
            // Each row holds the path, the expected body and the expected hash; "/" and
            // "/index.html" both map to the index page.
            String[][] pages = {{"/", UiPage.index(), UiPage.INDEX_SHA256}, {"/index.html", UiPage.index(), UiPage.INDEX_SHA256},
                {"/classic.html", UiPage.classic(), UiPage.CLASSIC_SHA256}};
            for (String[] p : pages) {
                HttpResponse<String> r = get(port, p[0], null);
                assertEquals(200, r.statusCode(), p[0]);
                assertEquals(p[1], r.body(), p[0]);
                assertEquals("text/html; charset=utf-8", r.headers().firstValue("Content-Type").orElse(null));
                String etag = r.headers().firstValue("ETag").orElse(null);
                assertEquals('"' + p[2] + '"', etag, p[0]);

                HttpResponse<String> cached = get(port, p[0], etag);
                assertEquals(304, cached.statusCode(), p[0]);
                // A 304 has no body, so the string handler yields "".
                assertEquals("", cached.body());
            }
            // ETags are per page: sending the index hash for the classic page still returns the
            // full page.
            assertEquals(200, get(port, "/classic.html", '"' + UiPage.INDEX_SHA256 + '"').statusCode(), "another page's ETag");
            assertEquals(404, get(port, "/status", null).statusCode());
            assertEquals(404, get(port, "/classic", null).statusCode());
        } finally {
            // Stops the server even when an assertion fails, so its port and threads do not
            // outlive the test.
            server.stop(0);
        }
    }
}
