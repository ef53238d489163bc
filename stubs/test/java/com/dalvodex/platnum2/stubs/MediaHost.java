// Stand-in media host: a plain JDK HTTP server on 127.0.0.1 that serves the files of stubs/media
// (podcast feed, remote audio file, live stream and its Shoutcast status page 7.html) for the tests and the start.
package com.dalvodex.platnum2.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class MediaHost {
    public static final int PORT = 8765;
    private static HttpServer server;

    /** Starts the host once per JVM, serving the folder stubs/media. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        File root = new File(System.getProperty("user.dir"), "stubs/media");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".ogg")) return "audio/ogg";
        return "application/octet-stream";
    }
}
