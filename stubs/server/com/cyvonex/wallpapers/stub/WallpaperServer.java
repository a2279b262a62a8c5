// Stand-in for the wallpaper server, which can't be had here: a small HTTP server on loopback that
// serves a gallery folder for whichever host name a request names (the app reaches it through the
// JVM's proxy setting, -Dhttp.proxyHost/-Dhttp.proxyPort, so the URLs in the code stay as they are).
//   GET /wallpapers/gallery/wallpaperslist.php?folder=F  each photo name of F/photos followed by '|',
//       then '~', then each thumbnail name of F/thumbs followed by '|' (thumbs_error when F has no
//       thumbs folder), then '~'; names in sorted order
//   GET /wallpapers/gallery/F/photos/NAME, /wallpapers/gallery/F/thumbs/NAME  the file
// Anything else answers 404.
package com.cyvonex.wallpapers.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WallpaperServer {

    private static final String PREFIX = "/wallpapers/gallery/";
    private final File root;
    private final HttpServer server;

    /** Serves the galleries under root on a free loopback port. */
    public WallpaperServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy setting at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = null;
        if (path.equals(PREFIX + "wallpaperslist.php") && query != null && query.startsWith("folder=")) {
            body = list(new File(root, URLDecoder.decode(query.substring(7), "UTF-8")));
        } else if (path.startsWith(PREFIX)) {
            String[] parts = path.substring(PREFIX.length()).split("/");
            File file = new File(root, path.substring(PREFIX.length()));
            if (parts.length == 3 && (parts[1].equals("photos") || parts[1].equals("thumbs")) && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] list(File folder) {
        String[] photos = new File(folder, "photos").list();
        if (photos == null) {
            return null;
        }
        String[] thumbs = new File(folder, "thumbs").list();
        StringBuilder text = new StringBuilder(names(photos)).append('~');
        text.append(thumbs == null ? "thumbs_error" : names(thumbs)).append('~');
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String names(String[] names) {
        Arrays.sort(names);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            text.append(name).append('|');
        }
        return text.toString();
    }
}
