// Stand-in for the app's content server (none is reachable from this build): serves its folder on 127.0.0.1, every answer computed from the folder and the request.
package com.syneno.tattoodesigns.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * GET designs?start=S&limit=L (the sorted designs/ listing, paged), designs/NAME[?size=N] (the
 * design, or a PNG scaled to fit N px), settings (body/ and snow/ urls, and more apps from icons/,
 * whose file names are package names), and body/, snow/ and icons/ files.
 */
public class ContentServer {
    private final File folder;
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 picks a free port); a port that cannot be bound throws UncheckedIOException. */
    public ContentServer(File folder, int port) {
        this.folder = folder;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
    }

    /** Arguments: folder (default stubs/server) and port (default 8080). */
    public static void main(String[] args) {
        ContentServer contentServer = new ContentServer(new File(args.length > 0 ? args[0] : "stubs/server"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        contentServer.start();
        System.out.println("Content server for " + contentServer.folder + " at " + contentServer.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", -1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only");
            } else if (path.length == 1 && path[0].equals("designs")) {
                designs(exchange, number(query, "start", 0, 0), number(query, "limit", Integer.MAX_VALUE, 1));
            } else if (path.length == 1 && path[0].equals("settings")) {
                settings(exchange);
            } else if (path.length == 2 && path[0].equals("designs")) {
                design(exchange, path[1], number(query, "size", 0, 1));
            } else if (path.length == 2 && path[0].matches("body|snow|icons") && listing(path[0]).contains(path[1])) {
                file(exchange, new File(new File(folder, path[0]), path[1]));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void designs(HttpExchange exchange, int start, int limit) throws IOException {
        List<String> names = listing("designs");
        StringBuilder items = new StringBuilder();
        for (int i = start; i < names.size() && i - start < limit; i++) {
            items.append(items.length() > 0 ? "," : "").append("{\"id\":\"").append(i + 1)
                    .append("\",\"name\":").append(json(stem(names.get(i)))).append('}');
        }
        send(exchange, 200, "application/json", "{\"statuscode\":1,\"total_count\":\"" + names.size()
                + "\",\"imageData\":[" + items + "]}");
    }

    /** The design whose file name without extension is name: the file, or a PNG fitted to size px. */
    private void design(HttpExchange exchange, String name, int size) throws IOException {
        for (String file : listing("designs")) {
            if (stem(file).equals(name)) {
                File design = new File(new File(folder, "designs"), file);
                if (size == 0) {
                    file(exchange, design);
                    return;
                }
                BufferedImage image = ImageIO.read(design);
                if (image == null) {
                    send(exchange, 415, "text/plain", "Not an image");
                    return;
                }
                double scale = (double) size / Math.max(image.getWidth(), image.getHeight());
                int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
                int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
                BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(scaled, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
        }
        send(exchange, 404, "text/plain", "No design " + name);
    }

    private void settings(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/";
        StringBuilder apps = new StringBuilder();
        for (String icon : listing("icons")) {
            String packageName = stem(icon), last = packageName.substring(packageName.lastIndexOf('.') + 1).replace('_', ' ');
            apps.append(apps.length() > 0 ? "," : "").append("{\"app_name\":")
                    .append(json(last.isEmpty() ? packageName : Character.toUpperCase(last.charAt(0)) + last.substring(1)))
                    .append(",\"package_name\":").append(json(packageName))
                    .append(",\"app_icon_url\":").append(json(base + "icons/" + encode(icon))).append('}');
        }
        send(exchange, 200, "application/json", "{\"meta_data\":{\"body_parts\":" + urls(base, "body")
                + ",\"snow_effect\":" + urls(base, "snow") + "},\"more_apps\":[" + apps + "]}");
    }

    private String urls(String base, String dir) {
        StringBuilder out = new StringBuilder();
        for (String name : listing(dir)) {
            out.append(out.length() > 0 ? "," : "").append(json(base + dir + "/" + encode(name)));
        }
        return "[" + out + "]";
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** Names of the visible files of a subfolder, sorted. */
    private List<String> listing(String dir) {
        List<String> names = new ArrayList<>();
        File[] files = new File(folder, dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    names.add(file.getName());
                }
            }
        }
        names.sort(Comparator.naturalOrder());
        return names;
    }

    private static String stem(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    /** The integer parameter, its default when absent; not an integer or below min is rejected. */
    private static int number(Map<String, String> query, String key, int absent, int min) {
        if (!query.containsKey(key)) {
            return absent;
        }
        int value = Integer.parseInt(query.get(key).trim());
        if (value < min) {
            throw new IllegalArgumentException(key + " below " + min);
        }
        return value;
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
