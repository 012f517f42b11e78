package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garraren.core.model.User;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import replacement.server.ApiServer;

/**
 * What the tests do through the server's own HTTP API (as another device or the web would), and
 * pages for it to record, served by the test on 127.0.0.1.
 */
final class ViaServer {

    private ViaServer() {
    }

    /** Posts form parameters (name, value, name, value, ...) to an API path; returns the reply. */
    static JSONObject post(ApiServer server, String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], UTF_8)).append('=')
                    .append(URLEncoder.encode(params[i + 1], UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }

    /** Registers a new account and stores its sign-in as the app does after signing in. */
    static JSONObject signUp(ApiServer server, String email) throws Exception {
        JSONObject user = post(server, "user/register", "email", email, "name", "Test User",
                "password", "secret1", "confirm_password", "secret1");
        User.getInstance().storeAuth(user);
        return user;
    }

    /** Saves a page to the signed-in user's Spool, as the browser extension would. */
    static String enqueue(ApiServer server, String url) throws Exception {
        User user = User.getInstance();
        return post(server, "api/enqueue", "token", user.getToken(), "enqueue_key", user.getEnqueueKey(),
                "recording", new JSONObject().put("url", url).put("type", "record").toString(),
                "visibility", "private").getJSONObject("recording").getString("uuid");
    }

    /** Serves each given body at /<index> with the given content type; returns the server. */
    static HttpServer servePages(String type, byte[]... bodies) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            int i = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bodies[i].length);
            exchange.getResponseBody().write(bodies[i]);
            exchange.close();
        });
        http.start();
        return http;
    }

    static String pageUrl(HttpServer http, int index) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + index;
    }
}
