package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Intent;
import android.widget.TextView;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.service.TaskService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.server.ApiServer;

/** What several tests need: calls straight to the replacement server, and the text of the latest toast. */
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
        JSONObject user = post(server, "user/register", "email", email, "name", "Someone",
                "password", password, "confirm_password", password);
        if (user.has("error")) {
            throw new IOException(user.getString("error"));
        }
        return user;
    }

    /** The text SpoolToast put in the latest toast, or null before any. */
    static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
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
