/*
 * Plays a second account for the tests. It registers on the API server, runs a small local HTTP
 * server for pages and files, and saves those URLs through the API. The constructor starts the
 * page server first and then registers, because every later call needs the token and enqueue key
 * in the registration response. save() records each uuid in mSaved. awaitRecorded() then polls
 * done(), which asks the server how many of those uuids are complete. stop() must be called to
 * release the page server's port.
 */
package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;

import replacement.server.ApiServer;

/**
 * Another user of the replacement server, set up through its HTTP API: saves small local pages
 * ("Page n", a paragraph and a 20x30 picture) and shows them to followers. Its page server also
 * holds /album (a page with the 20x30 /pic.png and a 40x20 /wide.png), /clip.mp4 and /doc.pdf (a
 * portrait page, then a landscape one).
 */
class Publisher {

    /**
     * The registration response as returned. It holds the token and enqueue key used by every API
     * call, and tests also pass it to the app's user store to sign in as this account.
     */
    final JSONObject user;
    private final String mBase;
    private final HttpServer mPages;
    /**
     * Uuids in the order they were saved; awaitRecorded compares the complete count against this
     * list's size.
     */
    private final List<String> mSaved = new ArrayList<>();

    Publisher(ApiServer server, String name) throws Exception {
        mBase = server.baseUrl();
        // Port 0 lets the system pick a free port; save() reads the chosen port back when building
        // URLs.
        mPages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, byte[]> files = new HashMap<>();
        files.put("/pic.png", png(20, 30));
        files.put("/wide.png", png(40, 20));
        files.put("/clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        files.put("/doc.pdf", pdf());
        files.put("/album", "<html><head><title>Album</title></head><body><p>Two pictures.</p><img src=\"/pic.png\"><img src=\"/wide.png\"></body></html>".getBytes(UTF_8));
        mPages.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths not in the map are treated as /page/n. substring(6) drops the six-character
            // "/page/" prefix, so "/page/12" yields the title "Page 12" and a picture from
            // /pic.png.
            byte[] body = files.containsKey(path) ? files.get(path)
                    : ("<html><head><title>Page " + path.substring(6) + "</title></head><body><p>Text of page "
                            + path.substring(6) + ".</p><img src=\"/pic.png\"></body></html>").getBytes(UTF_8);
            // Keeps only the extension after the last slash and first dot. For example, "/pic.png"
            // gives "png", while "/page/3" and "/album" give an empty string and so are served as
            // text/html.
            String ext = path.replaceFirst(".*/[^.]*\\.?", "");
            ex.getResponseHeaders().set("Content-Type", ext.equals("png") ? "image/png" : ext.equals("mp4") ? "video/mp4"
                    : ext.equals("pdf") ? "application/pdf" : "text/html");
            // The exact body length is sent up front, so the response is not chunked.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        mPages.start();
        // Runs after the page server starts, and the same fixed password is used twice to satisfy
        // the confirmation field.
        user = call("user/register", "email", name.toLowerCase() + "@example.com", "name", name,
                "password", "secret1", "confirm_password", "secret1");
    }

    /** Saves /page/n for everyone to see, with an optional note. */
    void publish(int n, String note) throws Exception {
        save("/page/" + n, "public", note);
    }

    /** Saves a URL (a path is on this user's page server) and returns its recording's uuid. */
    String save(String url, String visibility, String note) throws Exception {
        // A leading slash marks a path on this account's page server. Full URLs, such as a remote
        // secure address, are sent unchanged.
        url = url.startsWith("/") ? "http://127.0.0.1:" + mPages.getAddress().getPort() + url : url;
        String uuid = call("api/enqueue", "token", user.getString("token"), "enqueue_key", user.getString("enqueue_key"),
                "recording", new JSONObject().put("url", url).put("type", "record").toString(),
                "visibility", visibility, "note", note == null ? "" : note)
                .getJSONObject("recording").getString("uuid");
        // Only uuids the server returned are tracked, so awaitRecorded waits on exactly the
        // recordings made here.
        mSaved.add(uuid);
        return uuid;
    }

    /** Waits until the server has recorded every page saved so far. */
    void awaitRecorded() throws Exception {
        // 200 tries of 50 ms give the server about ten seconds before the check below fails the
        // test.
        for (int tries = 0; tries < 200 && done() < mSaved.size(); tries++) {
            Thread.sleep(50);
        }
        if (done() < mSaved.size()) {
            throw new AssertionError("pages not recorded");
        }
    }

    /** This user's recordings on the server, newest first. */
    JSONArray list() {
        try {
            // Checked exceptions are wrapped so callers can use this list without declaring them.
            return call("api/list", "token", user.getString("token"), "since_id", "").getJSONArray("collection");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void stop() {
        // A zero delay stops at once, without waiting for exchanges still in progress.
        mPages.stop(0);
    }

    /**
     * Counts only entries whose status is "complete"; any other status leaves the count lower and
     * keeps awaitRecorded waiting.
     */
    private int done() throws Exception {
        JSONArray saved = call("api/recording_status", "token", user.getString("token"),
                "uuids", String.join(",", mSaved)).getJSONArray("collection");
        int done = 0;
        for (int i = 0; i < saved.length(); i++) {
            done += "complete".equals(saved.getJSONObject(i).getString("status")) ? 1 : 0;
        }
        return done;
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pixels are left at their defaults; only the dimensions matter, since tests check
        // image widths.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] pdf() throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A 100x140 page comes first and a 140x100 page second. ReadPdfTest tells them apart
            // by whether height exceeds width.
            doc.addPage(new PDPage(new PDRectangle(100, 140)));
            doc.addPage(new PDPage(new PDRectangle(140, 100)));
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Posts the key/value pairs as a URL-encoded form and parses the reply as JSON. Pairs
     * alternate between name and value.
     */
    private JSONObject call(String path, String... pairs) throws IOException, org.json.JSONException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(mBase + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the form as its body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }
}
