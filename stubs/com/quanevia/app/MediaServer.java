/*
 * Stand-in for the remote media server the playlists point at (not part of the app): plain HTTP on
 * localhost, from the JDK alone. It serves the files of one folder, a live stream mount that loops
 * one of those files at its own byte rate, and that mount's listener statistics page (/7.html, one
 * comma-separated line: current listeners, status, peak, max, unique listeners, bitrate, title),
 * computed from the mount's real connections.
 */
package com.quanevia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String STREAM_PATH = "/stream";
    public static final String STATS_PATH = "/7.html";
    public static final int MAX_LISTENERS = 32;

    private static MediaServer shared;

    private final File folder;
    private final String streamFile;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "media-server");
        t.setDaemon(true);
        return t;
    });
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public MediaServer(int port, File folder, String streamFile) throws IOException {
        this.folder = folder;
        this.streamFile = streamFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /**
     * Starts the server of the playlists (port 8765, folder stubs/media) once per process. A port
     * already taken is taken to be this server, started earlier (tests load this class more than once).
     */
    public static synchronized void startDefault() throws IOException {
        if (shared == null) {
            try {
                shared = new MediaServer(DEFAULT_PORT, new File("stubs/media"), "tone.wav");
                shared.start();
            } catch (java.net.BindException e) {
                // Already running.
            }
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (STREAM_PATH.equals(path)) {
                stream(exchange);
            } else if (STATS_PATH.equals(path)) {
                send(exchange, 200, "text/html", stats().getBytes(StandardCharsets.ISO_8859_1));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String stats() {
        // The status field is always 1 here, and the title is the looped file's name without its
        // extension. A real stream server reports whether a source is connected and gives the
        // current song's title.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
            + uniqueListeners.size() + "," + bitrate() + "," + streamFile.replaceFirst("\\.[^.]*$", "")
            + "</body></html>";
    }

    /** The stream's bitrate in kbit/s, from the byte rate in the WAV header. */
    private int bitrate() {
        byte[] data = readStreamFile();
        if (data.length < 32) {
            return 0;
        }
        int byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }

    private byte[] readStreamFile() {
        try {
            return Files.readAllBytes(new File(folder, streamFile).toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        byte[] data = readStreamFile();
        int bytesPerSecond = Math.max(1, bitrate() * 1000 / 8);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
            // The reply carries no icy- headers and the audio has no metadata interleaved in it,
            // which a real stream server adds when the client asks with Icy-MetaData: 1.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bytesPerSecond / 10);
            for (int offset = 0; data.length > 0; offset = (offset + chunk) % data.length) {
                out.write(data, offset, Math.min(chunk, data.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer server = new MediaServer(port, folder, args.length > 2 ? args[2] : "tone.wav");
        server.start();
        System.out.println("Media server on http://localhost:" + server.getPort() + "/ serving " + folder);
        Thread.currentThread().join();
    }
}
