package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import replacement.server.ApiServer;

/**
 * What several tests share: calls to the replacement server's own HTTP API (as another device or
 * the web would), numbered pages for it to record, and steps a person takes on the app's screens.
 */
final class TestSupport {

    private TestSupport() {
    }

    /** POSTs the given name, value pairs as a form and returns the JSON answer. */
    static JSONObject post(ApiServer server, String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], UTF_8));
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

    /** Registers an account on the server and returns its user object. */
    static JSONObject register(ApiServer server, String email, String password) throws Exception {
        JSONObject user = post(server, "user/register", "email", email, "name", "Test User",
                "password", password, "confirm_password", password);
        if (user.has("error")) {
            throw new IOException(user.getString("error"));
        }
        return user;
    }

    /** Registers a new account and stores its sign-in as the app does after signing in. */
    static JSONObject signUp(ApiServer server, String email) throws Exception {
        JSONObject user = register(server, email, "secret1");
        User.getInstance().storeAuth(user);
        return user;
    }

    /** Saves a page to the signed-in user's list through the server, as the browser extension would. */
    static String enqueue(ApiServer server, String url) throws Exception {
        User user = User.getInstance();
        return post(server, "api/enqueue", "token", user.getToken(), "enqueue_key", user.getEnqueueKey(),
                "recording", new JSONObject().put("url", url).put("type", "record").toString(),
                "visibility", "private").getJSONObject("recording").getString("uuid");
    }

    /** Whether the server has finished recording every page saved for the signed-in user (its change log). */
    static boolean allRecorded(ApiServer server) {
        JSONArray log;
        try {
            log = post(server, "api/user_log", "token", User.getInstance().getToken(), "start", "1")
                    .getJSONArray("collection");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int pending = 0;
        for (int i = 0; i < log.length(); i++) {
            String action = log.optJSONObject(i).optString("a");
            pending += action.equals("enq") ? 1 : action.equals("chg") ? -1 : 0;
        }
        return log.length() > 0 && pending == 0;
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

    /** The text SpoolToast put in the latest toast, or null before any. */
    static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Settles until a toast with the text has been shown. */
    static void waitForToast(Host host, String text) {
        host.waitUntil("toast \"" + text + "\"", () -> {
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                if (text.equals(((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString())) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }

    /** From the launcher icon past the intro to the main tabs. */
    static MainTabActivity toMainTabs(Host host) {
        host.launch();
        host.waitFor(IntroActivity.class, 5000).findViewById(R.id.intro_skip).performClick();
        return host.waitFor(MainTabActivity.class, 2000);
    }

    /** Taps the tab's button in the tab bar (the profile tab is the third: TabType has MEMOS before it). */
    static void showTab(MainTabActivity main, MainTabActivity.TabType tab) {
        int index = tab == MainTabActivity.TabType.PROFILE ? 2 : tab.ordinal();
        main.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
    }

    /** Starts the app from its launcher icon as a returning user (intro seen), and taps the Home tab. */
    static MainTabActivity openHome(Host host) {
        User.getInstance().setShouldSeeIntro(false);
        host.launch();
        MainTabActivity main = host.waitFor(MainTabActivity.class, 10000);
        showTab(main, MainTabActivity.TabType.HOME);
        host.settle(300);
        return main;
    }

    /** Once the app's task service is up, opens the main tabs on the feed, as a guest, and taps the feed's sign-up button. */
    static AuthActivity openAuthFromFeed(Host host) {
        host.waitUntil("the task service", TaskService::isReady, 5000);
        Intent tabs = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class)
                .putExtra(MainTabActivity.EXTRAS_WHICH_TAB, MainTabActivity.TabType.FEED.ordinal());
        host.launch(tabs).findViewById(R.id.feed_sign_up).performClick();
        return host.waitFor(AuthActivity.class, 5000);
    }
}
