package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garraren.base.activity.BrowserActivity;
import com.garraren.base.dialog.EnqueueDialog;
import com.garraren.base.dialog.SendLinkOptionDialog;
import com.garraren.core.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Job: the in-app browser opened with a link: its URL box, navigation, copy link, close, and its
 * Spool button. Robolectric's WebView loads no pages: the test plays the WebView's part where it
 * reports a page start and finish, and checks what the app does with its box, buttons and history.
 */
public class BrowserTest extends AppTest {

    private WebPages mPages;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private BrowserActivity mBrowser;

    @Before
    public void start() throws Exception {
        mPages = new WebPages();
    }

    @After
    public void stop() {
        mPages.stop();
    }

    @Test
    public void browserNavigatesAndSpoolsThePageShown() throws Exception {
        JSONObject auth = TestSupport.signUp(mServer, "browser@example.com");
        String page = mPages.url("browsed-page.html").replace("127.0.0.1", "localhost");
        // Opened from within the app (as from a recording's link), with the main tabs below.
        TestSupport.openHome(mHost);
        mBrowser = (BrowserActivity) mHost.launch(BrowserActivity.getActivityIntent(mApp, page));
        mHost.settle(300);
        WebView web = (WebView) mBrowser.findViewById(R.id.browser);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(page, location());
        assertEquals(1, ((ViewFlipper) mBrowser.findViewById(R.id.search_box_flipper)).getDisplayedChild());
        assertShown(true, R.id.search_box_location_stop, R.id.search_box_location_progress);
        assertShown(false, R.id.search_box_location_reload, R.id.search_box_location_copy_link);

        // The page loads: reload and copy replace stop; a page of another site can be spooled.
        loaded(page);
        assertShown(false, R.id.search_box_location_stop, R.id.search_box_location_progress);
        assertShown(true, R.id.search_box_location_reload, R.id.search_box_location_copy_link);
        assertFalse(mBrowser.findViewById(R.id.browser_menu_back).isEnabled());
        mBrowser.findViewById(R.id.browser_menu_spool).performClick();
        EnqueueDialog dialog = (EnqueueDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.enqueue_spool).performClick();
        mHost.settle(300);
        assertEquals(mApp.getString(R.string.toast_recording_saved), TestSupport.latestToast());
        mHost.waitUntil("the page saved on the server", () -> page.equals(newestUrl(auth)), 10000);

        // Copy link: the clipboard holds the address, with a toast.
        mBrowser.findViewById(R.id.search_box_location_copy_link).performClick();
        mHost.settle(200);
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(page, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mApp.getString(R.string.toast_link_copied_to_clipboard), TestSupport.latestToast());

        // The URL box: words that are not an address become a search, which cannot be spooled.
        go("spool reading list & notes");
        String search = "http://www.google.com/search?q=spool%20reading%20list%20%26%20notes";
        assertEquals(search, web.getUrl());
        assertEquals(search, location());
        assertFalse(mBrowser.findViewById(R.id.browser_menu_spool).isEnabled());
        assertTrue(mBrowser.findViewById(R.id.browser_menu_back).isEnabled());

        // An address of the service's own site loads as typed, and cannot be spooled either.
        String own = mServer.baseUrl() + "s/" + auth.getString("uuid");
        go(own);
        assertEquals(own, web.getUrl());
        assertFalse(mBrowser.findViewById(R.id.browser_menu_spool).isEnabled());

        // Back, forward, reload and stop act on the page.
        mBrowser.findViewById(R.id.browser_menu_back).performClick();
        assertEquals(search, web.getUrl());
        assertTrue(web.canGoForward());
        mBrowser.findViewById(R.id.browser_menu_forward).performClick();
        assertEquals(own, web.getUrl());
        mBrowser.findViewById(R.id.search_box_location_reload).performClick();
        assertEquals(1, shadowWeb.getReloadInvocations());
        shadowWeb.getWebViewClient().onLoadResource(web, own + "picture.png");
        assertShown(true, R.id.search_box_location_stop);
        mBrowser.findViewById(R.id.search_box_location_stop).performClick();

        // The Back key walks the history first.
        mBrowser.onBackPressed();
        assertEquals(search, web.getUrl());
        assertFalse(mBrowser.isFinishing());

        // Asked for again with a link, the browser already in the task is brought to the front
        // (the system hands it the new intent) and loads that link.
        ReflectionHelpers.callInstanceMethod(mBrowser, "onNewIntent",
                ClassParameter.from(Intent.class, BrowserActivity.getActivityIntent(mApp, page)));
        assertEquals(page, web.getUrl());
        assertEquals(page, location());

        // A link's options (as offered for a link inside a recording): open it in the browser, or
        // send it to another app.
        SendLinkOptionDialog options = new SendLinkOptionDialog(mBrowser, page);
        options.show();
        findButton(options, R.string.options_copy_link_and_send_to_another_app).performClick();
        Intent sent = shadowOf(mBrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(page, sent.getStringExtra(Intent.EXTRA_TEXT));
        options = new SendLinkOptionDialog(mBrowser, page);
        options.show();
        findButton(options, R.string.options_copy_link_and_open_in_browser).performClick();
        mHost.settle(300);
        BrowserActivity second = (BrowserActivity) mHost.current();
        assertTrue(second != mBrowser);
        assertEquals(page, ((TextView) second.findViewById(R.id.search_box_location_text)).getText().toString());

        // Close leaves the browser.
        second.findViewById(R.id.browser_menu_close).performClick();
        mHost.settle(300);
        assertTrue(second.isFinishing());
        assertEquals(mBrowser, mHost.current());
    }

    /** Plays the WebView's part for a page load: its history entry, page start and finish. */
    private void loaded(String url) {
        WebView web = (WebView) mBrowser.findViewById(R.id.browser);
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).pushEntryToHistory(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /** Taps the location bar, types into the box and taps Go; the page then loads. */
    private void go(String typed) {
        mBrowser.findViewById(R.id.search_box_location_text).performClick();
        assertEquals(0, ((ViewFlipper) mBrowser.findViewById(R.id.search_box_flipper)).getDisplayedChild());
        ((EditText) mBrowser.findViewById(R.id.search_box_edit_text)).setText(typed);
        mBrowser.findViewById(R.id.search_box_edit_go).performClick();
        assertEquals(1, ((ViewFlipper) mBrowser.findViewById(R.id.search_box_flipper)).getDisplayedChild());
        loaded(((WebView) mBrowser.findViewById(R.id.browser)).getUrl());
    }

    private String location() {
        return ((TextView) mBrowser.findViewById(R.id.search_box_location_text)).getText().toString();
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            assertEquals(mBrowser.getResources().getResourceEntryName(id), shown ? View.VISIBLE : View.GONE,
                    mBrowser.findViewById(id).getVisibility());
        }
    }

    private static View findButton(SendLinkOptionDialog dialog, int text) {
        android.view.ViewGroup buttons = (android.view.ViewGroup) dialog.findViewById(R.id.options_dialog_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals(dialog.getContext().getString(text))) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + dialog.getContext().getString(text));
    }

    private String newestUrl(JSONObject auth) {
        try {
            JSONArray list = TestSupport.post(mServer, "api/list", "token", User.getInstance().getToken()).getJSONArray("collection");
            return list.length() == 0 ? "" : list.getJSONObject(0).getString("url");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
