/*
 * Follows a guest through the public feed, from skipping the intro to a populated list. First the
 * intro box must stay visible until its button is tapped, and that choice is kept on the user.
 * Then the empty-feed message shows, because nothing is public yet. After Ann publishes 51 pages,
 * a refresh must load them in two requests, and the newest row must show its title, source host,
 * publisher name and the two images fetched afterwards.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;

import org.junit.After;
import org.junit.Test;

public class PublicFeedTest extends AppTest {

    private Publisher mAnn;

    @After
    public void tearDown() {
        mAnn.stop();
    }

    @Test
    public void guestBrowsesThePublicFeed() throws Exception {
        mHost.launch();
        mHost.waitFor(IntroActivity.class, 10000).findViewById(R.id.intro_skip).performClick();
        MainTabActivity main = mHost.waitFor(MainTabActivity.class, 2000);

        // The intro box stays until its button is tapped.
        View box = main.findViewById(R.id.feed_info_box_layout);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(main.getString(R.string.feed_info_box_text), text(box, R.id.info_box_text));
        box.findViewById(R.id.info_box_button).performClick();
        assertEquals(View.GONE, box.getVisibility());
        // The dismissal is stored on the user, not just hidden in the view, so it outlives this
        // screen.
        assertFalse(User.getInstance().shouldSeeFeedIntro());

        // Nothing public yet: the empty message.
        String empty = main.getString(R.string.dialog_no_list_items);
        // Searches the whole window, because the loading message is not looked up under the feed
        // list.
        mHost.waitUntil("the empty feed", () -> empty.equals(text(main.getWindow().getDecorView(), R.id.loading_message)), 10000);

        // Another user shows 51 pages; the refresh button loads them, a page of 50 and then one.
        mAnn = new Publisher(mServer, "Ann");
        // 51 is one more than a page of 50, so reaching 51 rows proves a second request was made
        // and appended.
        for (int n = 1; n <= 51; n++) {
            mAnn.publish(n, null);
        }
        mAnn.awaitRecorded();
        main.findViewById(R.id.feed_refresh).performClick();
        ListView list = (ListView) main.findViewById(R.id.feed_list);
        mHost.waitUntil("both pages of the feed", () -> list.getAdapter().getCount() == 51, 10000);
        // The loading overlay must be hidden once rows are shown.
        assertEquals(View.GONE, main.findViewById(R.id.loading_container).getVisibility());

        // The newest row, with the page's picture and Ann's avatar fetched in turn.
        View row = list.getChildAt(0);
        assertEquals("Page 51", text(row, R.id.feed_list_item_title));
        // The source column shows the host of the page's URL, which is the Publisher's local page
        // server.
        assertEquals("127.0.0.1", text(row, R.id.feed_list_item_source));
        assertEquals("Ann", text(row, R.id.feed_list_item_user_name));
        // Images arrive after the row is drawn, so both widths are polled. Here 20 is the width of
        // Publisher's /pic.png.
        mHost.waitUntil("the thumbnails", () -> width(list.getChildAt(0), R.id.feed_list_item_thumbnail) == 20
                && width(list.getChildAt(0), R.id.feed_list_item_user_thumbnail) == 64, 10000);
    }

    /**
     * Reads a TextView's text below the given view as a plain String, so it can be compared with
     * equals.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Measures the bitmap actually set on the ImageView, which shows which image was loaded rather
     * than how it was scaled.
     */
    private static int width(View row, int id) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
        return bitmap.getWidth();
    }
}
