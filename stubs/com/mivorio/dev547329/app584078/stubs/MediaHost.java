package com.mivorio.dev547329.app584078.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Stands in for the remote media hosts the app's URLs name: media.example.com (audio files),
 * podcast.example.com (the RSS feed) and the Shoutcast radio hosts radio.example.com and
 * quiet.example.com (an endless audio/mpeg /stream, and a 7.html status page on radio.example.com
 * only). It serves the files under stubs/media by path and is reached as the JVM's HTTP proxy
 * (http.proxyHost/http.proxyPort), so it answers absolute-URI request lines.
 */
public final class MediaHost {

    private static final String[] PROXY_PROPERTIES = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };

    private MediaHost() {
    }

    /** Starts the host on the loopback port given (0: a free one) and returns the port. */
    public static int start(int port) throws IOException {
        return create(port).getAddress().getPort();
    }

    /**
     * Starts the host on a free port and makes it the JVM's HTTP proxy for every host; closing
     * stops it and restores the proxy properties.
     */
    public static Closeable startAsProxy() throws IOException {
        HttpServer server = create(0);
        String[] saved = new String[PROXY_PROPERTIES.length];
        String[] values = { "127.0.0.1", String.valueOf(server.getAddress().getPort()), "" };
        for (int i = 0; i < PROXY_PROPERTIES.length; i++) {
            saved[i] = System.getProperty(PROXY_PROPERTIES[i]);
            System.setProperty(PROXY_PROPERTIES[i], values[i]);
        }
        return () -> {
            for (int i = 0; i < PROXY_PROPERTIES.length; i++) {
                if (saved[i] == null) {
                    System.clearProperty(PROXY_PROPERTIES[i]);
                } else {
                    System.setProperty(PROXY_PROPERTIES[i], saved[i]);
                }
            }
            server.stop(0);
        };
    }

    /** Usage: MediaHost PORT [MEDIA_DIR]. */
    public static void main(String[] args) throws IOException {
        if (args.length > 1) {
            System.setProperty("mediahost.dir", args[1]);
        }
        System.out.println("Media host on 127.0.0.1:" + start(Integer.parseInt(args[0])));
    }

    private static HttpServer create(int port) throws IOException {
        Path root = Paths.get(System.getProperty("mediahost.dir", "stubs/media")).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "MediaHost");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null && exchange.getRequestHeaders().getFirst("Host") != null) {
            host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        }
        String path = uri.getPath();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if ("/stream".equals(path)) {
            // An endless stream for the player; it ends after 64 KB so a run never hangs on it.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, head ? -1 : 0);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                byte[] chunk = new byte[4096];
                for (int i = 0; i < 16; i++) {
                    out.write(chunk);
                }
            }
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)
                || ("/7.html".equals(path) && !"radio.example.com".equals(host))) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".html") ? "text/html" : name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream");
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }
}
