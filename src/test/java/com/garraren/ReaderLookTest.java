/*
 * Checks the reader's font menu end to end on one saved, synced recording. Its buttons change the
 * size and color preferences stored on the user, and each change reaches the page as a javascript
 * URL setting layout_size or layout_color. The brightness bar is checked against the screen
 * setting and dragged to its end. The reader is then reopened to see the stored look applied on
 * load, and turned back to light.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReaderLookTest extends AppTest {

    private Publisher mMe;

    @Before
    public void setUp() throws Exception {
        mMe = new Publisher(mServer, "Me");
    }

    @After
    public void tearDown() {
        mMe.stop();
    }

    @Test
    public void fontMenuChangesTheLook() throws Exception {
        String uuid = mMe.save("/page/1", "private", null);
        mMe.awaitRecorded();
        MainTabActivity main = Reading.start(mHost, mMe, uuid);
        // Screen brightness is set before the reader opens, so the bar's starting value can be
        // checked.
        Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        DetailActivity detail = Reading.open(mHost, main, uuid);
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        // Opens the font menu; settle gives it 500 ms to show before its buttons are clicked.
        detail.findViewById(R.id.detail_menu_font_icon).performClick();
        mHost.settle(500);

        // Smaller text: stored, and applied by the page's script.
        int size = User.getInstance().getLayoutSizePreference();
        detail.findViewById(R.id.font_menu_smaller).performClick();
        assertEquals(size - 1, User.getInstance().getLayoutSizePreference());
        // The change is applied through the last loaded URL, a script carrying the new size.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("var layout_size = " + (size - 1) + ";"));

        // Dark: stored, applied by the script, and the menu bar turns dark.
        detail.findViewById(R.id.font_menu_dark).performClick();
        assertEquals(1, User.getInstance().getLayoutColorPreference());
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("var layout_color = 1;"));
        ImageView fontIcon = (ImageView) detail.findViewById(R.id.detail_menu_font_icon);
        assertEquals(R.drawable.detail_menu_dark_font, shadowOf(fontIcon.getDrawable()).getCreatedFromResId());

        // The brightness bar starts at the screen's brightness; dragging it to the end makes the
        // screen and this window fully bright.
        SeekBar bar = (SeekBar) detail.findViewById(R.id.font_menu_brightness);
        // The bar is expected to sit 20 below the screen brightness, so 128 gives a progress of
        // 108.
        assertEquals(128 - 20, bar.getProgress());
        long now = SystemClock.uptimeMillis();
        // A press and release at the bar's right edge, halfway down, moves it to its maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth(), bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth(), bar.getHeight() / 2f, 0));
        assertEquals(bar.getMax(), bar.getProgress());
        // At the bar's end the system setting reads 255 and the window's brightness 1.0, the top
        // of each scale.
        assertEquals(255, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1f, detail.getWindow().getAttributes().screenBrightness, 0.001f);
        // The font menu is still open, so back is pressed twice before waiting for the main tabs.
        detail.onBackPressed();
        detail.onBackPressed();
        mHost.waitFor(MainTabActivity.class, 2000);

        // Next time the stored look is given to the page as it loads.
        detail = Reading.open(mHost, main, uuid);
        WebView again = (WebView) detail.findViewById(R.id.detail_html);
        mHost.waitUntil("the page", () -> shadowOf(again).getLastLoadDataWithBaseURL() != null, 10000);
        // Calls onPageFinished directly so the reader sends the stored size and color to the
        // freshly loaded page.
        shadowOf(again).getWebViewClient().onPageFinished(again, null);
        assertTrue(shadowOf(again).getLastLoadedUrl().contains("var layout_size = " + (size - 1) + ";"));
        assertTrue(shadowOf(again).getLastLoadedUrl().contains("var layout_color= 1;"));
        // The web view's own background follows the dark preference too.
        assertEquals(main.getResources().getColor(R.color.dark_gray), ((ColorDrawable) again.getBackground()).getColor());

        // Light again.
        detail.findViewById(R.id.detail_menu_font_icon).performClick();
        mHost.settle(500);
        // Light sets the color preference back to 0 and restores the normal font icon.
        detail.findViewById(R.id.font_menu_light).performClick();
        assertEquals(0, User.getInstance().getLayoutColorPreference());
        assertTrue(shadowOf(again).getLastLoadedUrl().contains("var layout_color = 0;"));
        fontIcon = (ImageView) detail.findViewById(R.id.detail_menu_font_icon);
        assertEquals(R.drawable.detail_menu_font, shadowOf(fontIcon.getDrawable()).getCreatedFromResId());
    }
}
