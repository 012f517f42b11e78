package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;
import com.sun.net.httpserver.HttpServer;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import replacement.server.ApiServer;

/**
 * Web pages for the replacement server to record, served from the test on 127.0.0.1: "/name.html"
 * is a page titled "name" (dashes read as spaces) with one image; "/slow.html" answers only once
 * {@link #release} has counted down. Also signs a user up through the server's own HTTP API.
 */
public class WebPages {

    public final HttpServer http;
    public final CountDownLatch release = new CountDownLatch(1);

    public WebPages() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        byte[] image = image();
        http.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().substring(1);
            if (name.equals("slow.html")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = name.endsWith(".png") ? image
                    : ("<html><head><title>" + name.replace(".html", "").replace('-', ' ')
                    + "</title></head><body><h1>Hello</h1><p>Some text to read later.</p>"
                    + "<img src=\"picture.png\"></body></html>").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    /** The page's address as a person would share it. */
    public String url(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        release.countDown();
        http.stop(0);
    }

    /** Calls the replacement server's HTTP API as another client would, and returns its reply. */
    public static JSONObject api(ApiServer server, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    /** Signs a new user up through the server and keeps the reply as the app does after sign-in. */
    public static JSONObject signUp(ApiServer server, String email) throws Exception {
        JSONObject auth = api(server, "user/register", "email", email, "name", "Reader",
                "password", "secret1", "confirm_password", "secret1");
        User.getInstance().storeAuth(auth);
        return auth;
    }

    /** Saves a page for the user through the server, as the browser extension would. */
    public static String enqueue(ApiServer server, JSONObject auth, String url) throws Exception {
        return api(server, "api/enqueue", "token", auth.getString("token"), "enqueue_key", auth.getString("enqueue_key"),
                "recording", new JSONObject().put("url", url).put("type", "record").toString(), "visibility", "private")
                .getJSONObject("recording").getString("uuid");
    }

    /** Whether the server has finished recording every page saved for the user (its change log). */
    public static boolean allRecorded(ApiServer server, JSONObject auth) throws Exception {
        JSONArray log = api(server, "api/user_log", "token", auth.getString("token"), "start", "1")
                .getJSONArray("collection");
        int pending = 0;
        for (int i = 0; i < log.length(); i++) {
            String action = log.getJSONObject(i).getString("a");
            pending += action.equals("enq") ? 1 : action.equals("chg") ? -1 : 0;
        }
        return log.length() > 0 && pending == 0;
    }

    /**
     * Starts the app from its launcher icon as a returning user (intro seen), and opens the Home
     * tab with a tap on it.
     */
    public static MainTabActivity openHome(Host host) {
        User.getInstance().setShouldSeeIntro(false);
        host.launch();
        MainTabActivity main = host.waitFor(MainTabActivity.class, 10000);
        main.getTabHost().getTabWidget().getChildTabViewAt(MainTabActivity.TabType.HOME.ordinal()).performClick();
        host.settle(300);
        return main;
    }

    /** The text of the latest toast (SpoolToast's own view). */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static byte[] image() throws IOException {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
