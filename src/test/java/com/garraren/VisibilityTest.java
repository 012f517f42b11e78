/*
 * Shares a recording with followers along with a note, and checks the result on the server and in
 * a follower's reader. It then makes the recording private again from the reader's more menu. The
 * flow signs up a user, enqueues a page served by WebPages and waits for it to appear in the home
 * list. It shares the page through the swipe menu and ShareDialog, then polls the server through
 * serverCopy after each change. mAuth, set at sign-up, supplies the token that serverCopy uses.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.dialog.ShareDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job: make a recording public with a note for followers, and private again. */
public class VisibilityTest extends AppTest {

    /**
     * Started before and stopped after each test.
     */
    private WebPages mPages;
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Sign-up reply; its token is what serverCopy posts to the server.
     */
    private JSONObject mAuth;

    @Before
    public void start() throws Exception {
        mPages = new WebPages();
    }

    @After
    public void stop() {
        mPages.stop();
    }

    @Test
    public void publicWithANoteThenPrivate() throws Exception {
        mAuth = TestSupport.signUp(mServer, "sharer@example.com");
        // WebPages gives this page the title "worthy page" and one image.
        TestSupport.enqueue(mServer, mPages.url("worthy-page.html"));
        MainTabActivity main = TestSupport.openHome(mHost);
        ListView list = (ListView) main.findViewById(R.id.recording_list);
        // Waits up to 15 s for exactly one row, the enqueued page.
        mHost.waitUntil("the page in My Spool", () -> list.getChildCount() == 1, 15000);

        // Swipe menu → share → my followers: the share dialog takes a note.
        Gestures.longPress(mHost, list, 0);
        Gestures.tap(list.getChildAt(0).findViewById(R.id.swipe_menu_share));
        Options.choose(mHost, R.string.options_share_with_followers, R.string.options_share_with_followers,
                R.string.options_share_with_another_app);
        // Polls until the latest dialog is a showing ShareDialog, then casts it.
        mHost.waitUntil("the share dialog", () -> ShadowDialog.getLatestDialog() instanceof ShareDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.share_note)).setText("Worth a read");
        dialog.findViewById(R.id.share_spool).performClick();

        // On the next sync the server has it public with the note; a follower's reader shows the note.
        main.findViewById(R.id.home_refresh).performClick();
        // Polls the server copy for up to 10 s, so the refresh's sync has time to send the
        // visibility change.
        mHost.waitUntil("public on the server", () -> "public".equals(serverCopy().optString("visibility")), 10000);
        assertEquals("Worth a read", serverCopy().getString("note"));
        // The follower is registered directly on the server with post, not through the app, and
        // reads the feed with its own token.
        JSONObject follower = TestSupport.post(mServer, "user/register", "email", "follower@example.com", "name", "Follower",
                "password", "secret1", "confirm_password", "secret1");
        // The first feed item is handed to DetailActivity as recording JSON, so the reader opens
        // the same item the follower would see.
        JSONObject item = TestSupport.post(mServer, "api/feed", "token", follower.getString("token"))
                .getJSONArray("collection").getJSONObject(0);
        DetailActivity feedReader = (DetailActivity) mHost.launch(new Intent(mApp, DetailActivity.class)
                .putExtra(DetailActivity.EXTRAS_RECORDING_JSON, item.toString()));
        mHost.settle(300);
        // The reader shows the note wrapped in double quotes.
        assertEquals("\"Worth a read\"", ((TextView) feedReader.findViewById(R.id.detail_source_menu_note)).getText()
                .toString());
        feedReader.finish();
        mHost.waitFor(MainTabActivity.class, 3000);

        // In my reader (a first tap closes the swipe menu): more → make private; the panel offers
        // sharing again, and the server follows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Gives the swipe menu time to close before the second tap opens the reader.
        mHost.settle(300);
        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailActivity reader = mHost.waitFor(DetailActivity.class, 5000);
        reader.findViewById(R.id.detail_menu_more_icon).performClick();
        Options.choose(mHost, R.string.options_move_to_private, R.string.options_move_to_favorites,
                R.string.options_move_to_archive, R.string.options_move_to_private);
        mHost.waitUntil("the share button back", () -> reader.findViewById(R.id.detail_source_menu_share_button) != null
                && reader.findViewById(R.id.detail_source_menu_share_button).isShown(), 5000);
        reader.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 3000);
        // Leaving the reader comes before the server shows "private"; the wait allows up to 10 s.
        mHost.waitUntil("private on the server", () -> "private".equals(serverCopy().optString("visibility")), 10000);
    }

    /**
     * Returns the first item of this user's api/list reply, which here is the only recording.
     * Checked exceptions are wrapped in RuntimeException so the method can be called inside
     * waitUntil lambdas.
     */
    private JSONObject serverCopy() {
        try {
            return TestSupport.post(mServer, "api/list", "token", mAuth.getString("token")).getJSONArray("collection")
                    .getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
