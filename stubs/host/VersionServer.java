/*
 * Stand-in for the version server the app's update check calls (update/VersionResponse.kt reads
 * its answer). It compares the posted app_version with the latest and minimum versions and the app
 * status it was started with, and answers continue, show_update, force_update or blocked.
 * A wrong X-App-Key header gets 401; with --rate-limit SECONDS a second request within that
 * window gets 429 with Retry-After.
 *
 *   java stubs/host/VersionServer.java PORT KEY LATEST MINIMUM [STATUS] [--message TEXT] [--rate-limit SECONDS]
 *
 * STATUS is "active" (default); any other status denies access. Point the app at it with
 * -Dappsync.endpoint=http://127.0.0.1:PORT/api/v1/version.php -Dappsync.key=KEY.
 */
package com.nortatra.soulsync.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionServer {
    public static final String KEY_HEADER = "X-App-Key";
    public static final String PATH = "/api/v1/version.php";

    private final String key, latest, minimum, status, message;
    private final long rateLimitSeconds;
    private long lastAnswerAt = Long.MIN_VALUE / 2;

    private VersionServer(String key, String latest, String minimum, String status, String message, long rateLimitSeconds) {
        this.key = key;
        this.latest = latest;
        this.minimum = minimum;
        this.status = status;
        this.message = message;
        this.rateLimitSeconds = rateLimitSeconds;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one); message may be null, rateLimitSeconds 0 for none. */
    public static HttpServer start(int port, String key, String latest, String minimum, String status,
                                   String message, long rateLimitSeconds) throws IOException {
        VersionServer handler = new VersionServer(key, latest, minimum, status, message, rateLimitSeconds);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, handler::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java VersionServer.java PORT KEY LATEST MINIMUM [STATUS] [--message TEXT] [--rate-limit SECONDS]");
            System.exit(2);
        }
        String status = "active", message = null;
        long rate = 0;
        for (int i = 4; i < args.length; i++) {
            if (args[i].equals("--message")) message = args[++i];
            else if (args[i].equals("--rate-limit")) rate = Long.parseLong(args[++i]);
            else status = args[i];
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], status, message, rate);
        System.out.println("version server on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) { reply(ex, 405, null, "{\"ok\":false,\"error\":\"method\"}"); return; }
            if (!key.equals(ex.getRequestHeaders().getFirst(KEY_HEADER))) { reply(ex, 401, null, "{\"ok\":false,\"error\":\"invalid_key\"}"); return; }
            synchronized (this) {
                long now = System.currentTimeMillis();
                long waitMs = lastAnswerAt + rateLimitSeconds * 1000 - now;
                if (rateLimitSeconds > 0 && waitMs > 0) {
                    reply(ex, 429, String.valueOf((waitMs + 999) / 1000), "{\"ok\":false,\"error\":\"rate_limited\"}");
                    return;
                }
                lastAnswerAt = now;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String app = field(body, "app"), installed = field(body, "app_version");
            if (!"soulsync".equals(app)) { reply(ex, 404, null, "{\"ok\":false,\"error\":\"unknown_app\"}"); return; }
            if (installed == null || !installed.matches("\\d{1,9}(\\.\\d{1,9})*")) {
                reply(ex, 400, null, "{\"ok\":false,\"error\":\"invalid_version\"}");
                return;
            }
            boolean active = status.equals("active");
            boolean required = compare(installed, minimum) < 0;
            boolean available = compare(installed, latest) < 0;
            String action = !active ? "blocked" : required ? "force_update" : available ? "show_update" : "continue";
            String reason = !active ? "app_" + status : required ? "below_minimum" : available ? "update_available" : "up_to_date";
            boolean allowed = active && !required;
            String json = "{\"ok\":true,"
                + "\"app\":{\"key\":\"soulsync\",\"status\":" + quote(status) + ",\"message\":" + quote(message) + "},"
                + "\"access\":{\"allowed\":" + allowed + ",\"next_action\":\"" + action + "\",\"reason\":" + quote(reason) + "},"
                + "\"version\":{\"current\":" + quote(installed) + ",\"latest\":" + quote(latest) + ",\"minimum\":" + quote(minimum)
                + ",\"update_available\":" + available + ",\"update_required\":" + required + "},"
                + "\"policy\":{\"check_interval_hours\":12}}";
            reply(ex, 200, null, json);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String retryAfter, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (retryAfter != null) ex.getResponseHeaders().set("Retry-After", retryAfter);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** The string value of a top-level "name":"value" pair in the flat JSON the app posts. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
