/*
 * Moves one recording through all three lists and checks both the device and the server each time.
 * It goes from My Spool to Favorites with the swipe menu's more button, then from Favorites to
 * Archive with the reader's more menu, which closes the reader, and then from Archive back to My
 * Spool. After each move, syncedTo checks the local list, refreshes Home and waits until the
 * server's copy carries the matching favorited_at and archived_at fields. The fields are set once
 * at the start of the test and shared with its helpers.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.orm.RecordingORM.CollectionType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job: move a recording between My Spool, Favorites and Archive (swipe menu's and reader's "more"). */
@Config(shadows = RealViewAnimator.class)
public class MoveRecordingTest extends AppTest {

    private WebPages mPages;
    private MainTabActivity mMain;
    private ListView mList;
    /**
     * The sign-up response; its token authorizes the api/list calls in serverCopy.
     */
    private JSONObject mAuth;
    /**
     * The single recording moved throughout; syncedTo loads it by this uuid.
     */
    private String mUuid;

    @Before
    public void start() throws Exception {
        mPages = new WebPages();
    }

    @After
    public void stop() {
        mPages.stop();
    }

    @Test
    public void theRecordingMovesListsHereAndOnTheServer() throws Exception {
        mAuth = TestSupport.signUp(mServer, "mover@example.com");
        mUuid = TestSupport.enqueue(mServer, mPages.url("movable-page.html"));
        mMain = TestSupport.openHome(mHost);
        mList = (ListView) mMain.findViewById(R.id.recording_list);
        // Allows up to 15 seconds for the server to record the page and for Home to list it.
        mHost.waitUntil("the page in My Spool", () -> mList.getChildCount() == 1, 15000);

        // My Spool → Favorites, from the swipe menu.
        Gestures.longPress(mHost, mList, 0);
        Gestures.tap(mList.getChildAt(0).findViewById(R.id.swipe_menu_more));
        // The first id is the option to tap; the rest are the exact options the dialog must offer,
        // in order, so an item in My Spool offers Favorites then Archive.
        Options.choose(mHost, R.string.options_move_to_favorites, R.string.options_move_to_favorites,
                R.string.options_move_to_archive);
        mHost.waitUntil("My Spool empty", () -> mList.getAdapter().getCount() == 0, 5000);
        // Favorites means the recording is favorited but not archived.
        syncedTo(CollectionType.FAVORITES, true, false);

        // Favorites → Archive, from the reader; the reader closes.
        show(1);
        mList.performItemClick(mList.getChildAt(0), 0, 0);
        DetailActivity reader = mHost.waitFor(DetailActivity.class, 5000);
        reader.findViewById(R.id.detail_menu_more_icon).performClick();
        Options.choose(mHost, R.string.options_move_to_archive, R.string.options_move_to_myspool,
                R.string.options_move_to_archive);
        mHost.waitFor(MainTabActivity.class, 5000);
        // Once Home is back, the reader must be destroyed, not merely finishing.
        assertTrue(reader.isDestroyed());
        // After the move from Favorites, Archive expects both marks, so favorited_at stays set on
        // the server.
        syncedTo(CollectionType.ARCHIVE, true, true);

        // Archive → My Spool.
        show(2);
        Gestures.longPress(mHost, mList, 0);
        Gestures.tap(mList.getChildAt(0).findViewById(R.id.swipe_menu_more));
        Options.choose(mHost, R.string.options_move_to_myspool, R.string.options_move_to_myspool,
                R.string.options_move_to_favorites);
        mHost.waitUntil("Archive empty", () -> mList.getAdapter().getCount() == 0, 5000);
        // Back in My Spool, the server copy must carry neither mark.
        syncedTo(CollectionType.MY_SPOOLS, false, false);
        // Position 0 of the menu is My Spool, and show fails unless the recording is listed there.
        show(0);
    }

    /** Checks the local list, then refreshes and waits until the server has the same marks. */
    private void syncedTo(CollectionType list, boolean favorited, boolean archived) {
        // Checked before the refresh to show the move applied locally at once, and again after it
        // to show the sync did not move the recording back.
        assertEquals(list, RecordingORM.getInstance().getCollectionType(RecordingORM.getInstance().loadRecording(mUuid)));
        mMain.findViewById(R.id.home_refresh).performClick();
        // The server copy is fetched afresh on every poll until both fields match, for up to 10
        // seconds.
        mHost.waitUntil("the server's copy in " + list, () -> {
            JSONObject onServer = serverCopy();
            return onServer.has("favorited_at") == favorited && onServer.has("archived_at") == archived;
        }, 10000);
        assertEquals(list, RecordingORM.getInstance().getCollectionType(RecordingORM.getInstance().loadRecording(mUuid)));
    }

    /** Switches Home to the list at the menu's position and waits for the recording in it. */
    private void show(int position) {
        mMain.findViewById(R.id.home_show_options).performClick();
        // Half a second lets the switch to the menu run before the menu list is read.
        mHost.settle(500);
        ListView menu = (ListView) mMain.findViewById(R.id.menu_list);
        // The position is also passed as the item id.
        menu.performItemClick(menu.getChildAt(position), position, position);
        mHost.waitUntil("the recording in list " + position, () -> mList.getChildCount() == 1, 5000);
    }

    private JSONObject serverCopy() {
        try {
            // Takes the first item of api/list, as this user has only the one recording.
            return TestSupport.post(mServer, "api/list", "token", mAuth.getString("token")).getJSONArray("collection")
                    .getJSONObject(0);
        } catch (Exception e) {
            // Wrapped as unchecked so serverCopy needs no throws clause and can run inside
            // syncedTo's wait condition.
            throw new RuntimeException(e);
        }
    }
}
