/*
 * Checks that the Home tab shows each of the three lists. Three pages are saved: one is favorited,
 * and one is archived and then favorited with the same timestamp. My Spool must show only the
 * plain page, with its title, source host, uncached indicator and a thumbnail that arrives later.
 * The choose helper opens the header's lists menu, checks its three rows and the Home title, and
 * waits until the flipper is back on the recordings. Favorites and Archive must then each show
 * their one page under their own title.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garraren.base.activity.MainTabActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job: my lists on the Home tab (My Spool, Favorites, Archive) and their rows. */
@Config(shadows = RealViewAnimator.class)
public class MyListsTest extends AppTest {

    private WebPages mPages;
    /**
     * Used only to read the string resources for expected titles.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private MainTabActivity mMain;

    @Before
    public void start() throws Exception {
        mPages = new WebPages();
    }

    @After
    public void stop() {
        mPages.stop();
    }

    @Test
    public void homeShowsEachListFromTheDatabase() throws Exception {
        JSONObject auth = TestSupport.signUp(mServer, "lists@example.com");
        TestSupport.enqueue(mServer, mPages.url("kept-page.html"));
        String favourite = TestSupport.enqueue(mServer, mPages.url("favourite-page.html"));
        String archived = TestSupport.enqueue(mServer, mPages.url("old-page.html"));
        // Waits until the server side reports the pages recorded before marking them.
        mHost.waitUntil("the pages recorded", () -> TestSupport.allRecorded(mServer), 10000);
        // One timestamp for all three calls, so the archive and the later favorite of the same
        // page carry equal ts values.
        String now = "" + System.currentTimeMillis();
        TestSupport.post(mServer, "api/favorite", "token", auth.getString("token"), "uuid", favourite, "ts", now);
        TestSupport.post(mServer, "api/archive", "token", auth.getString("token"), "uuid", archived, "ts", now);
        // Favorited at the same moment it was archived, it stays in Archive.
        TestSupport.post(mServer, "api/favorite", "token", auth.getString("token"), "uuid", archived, "ts", now);

        // My Spool: one row with its title, source, thumbnail and cache state.
        mMain = TestSupport.openHome(mHost);
        ListView list = (ListView) mMain.findViewById(R.id.recording_list);
        // Exactly one row, since the favorited and the archived pages must not appear in My Spool.
        mHost.waitUntil("My Spool synced", () -> list.getChildCount() == 1, 15000);
        assertEquals(mApp.getString(R.string.collection_myspools), title());
        View row = list.getChildAt(0);
        assertEquals("kept page", text(row, R.id.recording_list_item_title));
        // The source is expected as the bare host, with no port or path.
        assertEquals("127.0.0.1", text(row, R.id.recording_list_item_source));
        // getCreatedFromResId shows which drawable resource the indicator's background was built
        // from, here the uncached one.
        assertEquals(R.drawable.recording_uncached,
                shadowOf(row.findViewById(R.id.recording_list_item_cache_indicator).getBackground()).getCreatedFromResId());
        // Polled, because the thumbnail is set after the row appears; a BitmapDrawable means an
        // image is in place.
        mHost.waitUntil("the thumbnail", () -> ((ImageView) list.getChildAt(0)
                .findViewById(R.id.recording_list_item_thumbnail)).getDrawable() instanceof BitmapDrawable, 10000);

        // The menu switches to Favorites, then to Archive.
        choose(1);
        // Both the row count and the title are checked, because the one row left from the previous
        // list would satisfy the count alone.
        mHost.waitUntil("Favorites", () -> list.getChildCount() == 1
                && "favourite page".equals(text(list.getChildAt(0), R.id.recording_list_item_title)), 5000);
        assertEquals(mApp.getString(R.string.collection_favorites), title());
        choose(2);
        mHost.waitUntil("Archive", () -> list.getChildCount() == 1
                && "old page".equals(text(list.getChildAt(0), R.id.recording_list_item_title)), 5000);
        // Position 2 of the menu is Archive, where the page archived and favorited at the same
        // moment must appear.
        assertEquals(mApp.getString(R.string.collection_archive), title());
    }

    /** Opens the menu with the header's lists button and taps its row at the given position. */
    private void choose(int position) {
        ViewFlipper flipper = (ViewFlipper) mMain.findViewById(R.id.home_flipper);
        mMain.findViewById(R.id.home_show_options).performClick();
        // Half a second lets the switch to the menu run before the flipper's current view is
        // checked.
        mHost.settle(500);
        assertEquals(mMain.findViewById(R.id.home_options), flipper.getCurrentView());
        // While the menu shows, the header reads the Home title rather than a list's title.
        assertEquals(mApp.getString(R.string.title_home), title());
        ListView menu = (ListView) mMain.findViewById(R.id.menu_list);
        // Exactly three rows; positions 0, 1 and 2 are My Spool, Favorites and Archive.
        assertEquals(3, menu.getChildCount());
        // The position is passed as the item id too.
        menu.performItemClick(menu.getChildAt(position), position, position);
        mHost.settle(500);
        // After the tap and a further half-second settle, the flipper must be back on the
        // recordings view.
        assertEquals(mMain.findViewById(R.id.home_recordings), flipper.getCurrentView());
    }

    private String title() {
        return ((TextView) mMain.findViewById(R.id.home_title)).getText().toString();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

}
