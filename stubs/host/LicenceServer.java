/*
 * Stand-in for the app's licence server (activation codes), an outside server that can't be had.
 * It speaks the protocol written at the top of src/main/java/com/nortatra/soulsync/data/AppSync.kt
 * and refuses every code: it has issued none, so nothing is ever activated. A request for another
 * app gets app_disabled; a malformed one gets error.
 *
 *   java stubs/host/LicenceServer.java [PORT]        (PORT defaults to 8766)
 *
 * Point the app at it with -Dappsync.licence=http://127.0.0.1:PORT. Tests start it in-process with
 * LicenceServer.start(0).
 */
package com.nortatra.soulsync.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenceServer {
    private static final Set<String> ACTIONS = Set.of("activate", "deactivate", "status");
    private static final Pattern FIELD = Pattern.compile("\"(app|code|device)\"\\s*:\\s*\"([^\"]*)\"");

    private LicenceServer() { }

    /** Starts the server on 127.0.0.1 at port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenceServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String app = null, code = null, device = null;
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
            switch (m.group(1)) {
                case "app": app = m.group(2); break;
                case "code": code = m.group(2).trim(); break;
                default: device = m.group(2);
            }
        }
        if (!"POST".equals(ex.getRequestMethod())) reply(ex, 405, "error");
        else if (!ACTIONS.contains(action)) reply(ex, 404, "error");
        else if (code == null || code.isEmpty() || device == null || device.isEmpty()) reply(ex, 400, "error");
        else if (!"soulsync".equals(app)) reply(ex, 200, "app_disabled");
        // Every action needs a code this server issued, and it has issued none.
        else reply(ex, 200, "invalid");
    }

    private static void reply(HttpExchange ex, int status, String answer) throws IOException {
        byte[] out = ("{\"ok\":false,\"error\":\"" + answer + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + answer);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        HttpServer server = start(port);
        System.out.println("Licence server stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + " (refuses every code)");
    }
}
