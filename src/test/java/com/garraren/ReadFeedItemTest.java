/*
 * Follows a guest opening a published page from the public feed in the reader. Ann publishes one
 * page with a note, and the test opens it from the feed after skipping the intro. It then checks
 * four things: the HTML handed to the WebView, the attribution and note, which menu items show,
 * and a font-size change that updates the stored preference and re-runs the page's style script.
 * The test also sends an issue report naming the recording's uuid and confirms that tapping Spool
 * as a guest asks the user to sign in.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garraren.base.activity.DetailActivity;
import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.detail.DetailMenu;
import com.garraren.core.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class ReadFeedItemTest extends AppTest {

    private Publisher mAnn;

    @Before
    public void setUp() throws Exception {
        mAnn = new Publisher(mServer, "Ann");
    }

    @After
    public void tearDown() {
        mAnn.stop();
    }

    @Test
    public void guestReadsAFeedItem() throws Exception {
        // The note passed here comes back quoted in the reader's source menu.
        mAnn.publish(1, "Worth a read");
        mAnn.awaitRecorded();
        mHost.launch();
        mHost.waitFor(IntroActivity.class, 10000).findViewById(R.id.intro_skip).performClick();
        MainTabActivity main = mHost.waitFor(MainTabActivity.class, 2000);
        ListView list = (ListView) main.findViewById(R.id.feed_list);
        // Exactly one child confirms the feed shows only Ann's single page.
        mHost.waitUntil("the feed item", () -> list.getChildCount() == 1, 10000);

        list.performItemClick(list.getChildAt(0), 0, 0);
        DetailActivity detail = mHost.waitFor(DetailActivity.class, 2000);

        // The page's text, fetched from the server, in the reader template; the base drops the port.
        WebView web = (WebView) detail.findViewById(R.id.detail_html);
        // The reader loads its HTML asynchronously after fetching the content, so the test waits
        // for the first loadDataWithBaseURL call.
        mHost.waitUntil("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The page server runs on a random port, yet the base URL is only the scheme and host.
        assertEquals("http://127.0.0.1/", page.baseUrl);
        assertTrue(page.data.contains("function load_recording("));
        assertTrue(page.data.contains("<p>Text of page 1.</p>"));
        // The placeholder must be replaced by the page's text; any trace of it means the template
        // was not filled.
        assertFalse(page.data.contains("__RECORDING_CONTENT__"));

        // Who spooled it and their note; the feed's menu: font and Spool.
        assertEquals("Spooled by: Ann", text(detail, R.id.detail_source_menu_attribution));
        assertEquals("\"Worth a read\"", text(detail, R.id.detail_source_menu_note));
        // Feed items hide the trash control but keep its space, which is why INVISIBLE is expected
        // rather than GONE.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.detail_menu_trash_icon).getVisibility());
        assertEquals(detail.getString(R.string.button_spool), text(detail, R.id.detail_menu_spool));

        // The font menu makes the text larger.
        detail.findViewById(R.id.detail_menu_font_icon).performClick();
        DetailMenu menu = (DetailMenu) detail.findViewById(R.id.detail_menu);
        assertEquals(DetailMenu.SubMenuType.FONT, menu.getSubMenuType());
        // Read before the click, so the check below can expect exactly one step larger.
        int size = User.getInstance().getLayoutSizePreference();
        // The font submenu's buttons are inflated after the icon click, so the test waits until
        // the larger-text button exists.
        mHost.waitUntil("the font menu", () -> detail.findViewById(R.id.font_menu_larger) != null, 2000);
        detail.findViewById(R.id.font_menu_larger).performClick();
        assertEquals(size + 1, User.getInstance().getLayoutSizePreference());
        // A size change re-applies the style by loading a script call into the page rather than
        // reloading it.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("apply_layout_style(layout_size, layout_color)"));

        // Report an issue from the reader's menu: an e-mail naming this recording.
        shadowOf(detail).clickMenuItem(R.id.app_menu_report_issue);
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The reader receives the recording as JSON in its intent, and the report must name that
        // recording's uuid.
        String uuid = new JSONObject(detail.getIntent().getStringExtra("json")).getString("uuid");
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(uuid));

        // A guest who taps Spool is asked to sign in.
        detail.findViewById(R.id.detail_menu_spool).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Guests cannot spool, so the button opens the shared sign-in prompt instead.
        assertTrue(prompt.isShowing());
        assertEquals(detail.getString(R.string.inform_user_log_in_info),
                ((TextView) prompt.findViewById(R.id.inform_user_dlg_text)).getText().toString());
    }

    /**
     * Looks up a TextView in the reader activity by id and returns its text as a String.
     */
    private static String text(DetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
