/*
 * Runs a loopback HTTP server with the JDK's com.sun.net.httpserver. Pages map a path to a content
 * type and a body. A body starting with "file:" is read from disk on each request, and an unknown
 * path gets 404 with no body. Replies go out in 1024-byte chunks with an optional pause after each
 * chunk. The port is fixed, so a server must be closed before the next one opens.
 */
package com.alvifen.sihr;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** The web server that the track arrays' addresses point at: 127.0.0.1:8765 on this machine. */
final class TestServer implements AutoCloseable {
    /**
     * This path is relative to the working directory.
     */
    static final String ASSETS = "src/main/assets/Audio27420/playlist_259363_270287_27420/";
    private final HttpServer server;
    private final Map<String, String[]> pages = new HashMap<>();
    /**
     * Counts requests to any path. Tests compare it to see whether a page was asked for again.
     */
    volatile int requests;
    /** Milliseconds to wait between chunks of a reply, for a download that is still running. */
    volatile int chunkDelay;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            requests++;
            String[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page == null ? new byte[0]
                    : page[1].startsWith("file:") ? Files.readAllBytes(Paths.get(page[1].substring(5))) : page[1].getBytes("UTF-8");
            if (page != null) { exchange.getResponseHeaders().set("Content-Type", page[0]); }
            // A length of -1 means no body, as for a 404. Any other length is sent as the
            // Content-Length.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 2021-byte body goes out as 1024 and 997 bytes. With chunkDelay at 1500, the
                // reply takes about 3 s.
                for (int at = 0; at < body.length; at += 1024) {
                    out.write(body, at, Math.min(1024, body.length - at));
                    out.flush();
                    if (chunkDelay > 0) { Thread.sleep(chunkDelay); }
                }
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        // /remote.mp3 is always served, with evening.mp3's bytes.
        serve("/remote.mp3", "audio/mpeg", "file:" + ASSETS + "evening.mp3");
        server.start();
    }

    /**
     * Replaces any page already at that path, and returns this so calls can be chained.
     */
    TestServer serve(String path, String type, String body) {
        pages.put(path, new String[]{type, body});
        return this;
    }

    @Override public void close() {
        server.stop(0);
    }
}
