/*
 * Drives the tutorial screen for a freshly registered user through all four of its gallery pages
 * and back, then closes it. The test first registers an account on the test server, stores the
 * reply as the user's auth and gives the shadow AccountManager a matching account. It then waits
 * for TaskService and launches TutorialActivity. Each page is checked with showPage, which polls
 * for the selected gallery page, its title and the page markers. Page buttons are checked with
 * tapPageButton, which clicks and polls for the expected toast. The last page's button is checked
 * through the intent it starts instead of a toast.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TableRow;
import android.widget.TextView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.base.activity.TutorialActivity;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: the tutorial after signing in with no items: its four pages, their buttons and close. */
public class TutorialTest extends AppTest {

    /**
     * Kept in a field so the showPage and tapPageButton lambdas can resolve strings and views
     * against the launched activity.
     */
    private TutorialActivity mTutorial;

    @Test
    public void pagesButtonsAndClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The registration reply becomes the stored auth before the tutorial is launched, so the
        // tutorial starts signed in.
        User.getInstance().storeAuth(TestSupport.register(mServer, "dan@example.com", "secret1"));
        // Gives Robolectric's shadow AccountManager one "com.google" account with the registered
        // address.
        shadowOf(AccountManager.get(app)).addAccount(new Account("dan@example.com", "com.google"));
        // Polls TaskService.isReady for up to 5000 ms before the launch.
        mHost.waitUntil("the task service", TaskService::isReady, 5000);
        mTutorial = (TutorialActivity) mHost.launch(new Intent(app, TutorialActivity.class));
        Gallery gallery = (Gallery) mTutorial.findViewById(R.id.page_gallery);
        // One marker per page, 0 to 3; showPage requires exactly the marker at the shown index to
        // be selected.
        assertEquals(4, ((TableRow) mTutorial.findViewById(R.id.page_marker_row)).getChildCount());

        showPage(gallery, 0, R.string.tutorial_extension_title);
        // On the first page the back button is INVISIBLE rather than GONE; the forward button is
        // likewise INVISIBLE on the last page.
        assertEquals(View.INVISIBLE, mTutorial.findViewById(R.id.page_back).getVisibility());
        // With the server running, page 0's button gives the "request sent" toast; the same tap is
        // repeated further down with the server stopped.
        tapPageButton(gallery, R.string.toast_extension_request_sent);

        mTutorial.findViewById(R.id.page_forward).performClick();
        showPage(gallery, 1, R.string.tutorial_sharevia_title);
        // Page 1 has no action button: the selected view's button is GONE.
        assertEquals(View.GONE, gallery.getSelectedView().findViewById(R.id.tutorial_gallery_item_button).getVisibility());

        // Robolectric has no contacts provider: the check for the contact gets no cursor, and the
        // code's catch reports the address as not added.
        mTutorial.findViewById(R.id.page_forward).performClick();
        showPage(gallery, 2, R.string.tutorial_email_title);
        tapPageButton(gallery, R.string.toast_spool_not_added_to_contacts);

        mTutorial.findViewById(R.id.page_forward).performClick();
        showPage(gallery, 3, R.string.tutorial_dropbox_title);
        assertEquals(View.INVISIBLE, mTutorial.findViewById(R.id.page_forward).getVisibility());
        gallery.getSelectedView().findViewById(R.id.tutorial_gallery_item_button).performClick();
        // Taken before the host opens it: the settings screen is another job's.
        ShadowActivity.IntentForResult settings = shadowOf(mTutorial).getNextStartedActivityForResult();
        // The started intent targets SettingsActivity, and "showSetting" must carry the ACCOUNTS
        // ordinal; the -1 default makes a missing extra fail.
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(SettingsActivity.SettingsType.ACCOUNTS.ordinal(), settings.intent.getIntExtra("showSetting", -1));

        // Three back clicks take the gallery from page 3 to page 0; the loop variable only counts
        // them.
        for (int page = 2; page >= 0; page--) {
            mTutorial.findViewById(R.id.page_back).performClick();
        }
        showPage(gallery, 0, R.string.tutorial_extension_title);
        // With mServer stopped, the extension request fails, so the toast is the "not sent" one.
        // The server is restarted and reassigned so the rest of the test has one.
        mServer.stop();
        tapPageButton(gallery, R.string.toast_extension_request_not_sent);
        mServer = Host.startServer();

        mTutorial.findViewById(R.id.tutorial_close).performClick();
        // Closing must bring up MainTabActivity within 5000 ms, on the FEED tab, with the tutorial
        // destroyed.
        MainTabActivity main = mHost.waitFor(MainTabActivity.class, 5000);
        assertEquals(MainTabActivity.TabType.FEED.ordinal(), main.getTabHost().getCurrentTab());
        assertTrue(mTutorial.isDestroyed());
    }

    /**
     * Polls for up to 3000 ms until the selected position equals page, the selected view exists
     * and its title TextView shows the expected string. It then checks the markers; for page 2 the
     * expected selection is false, false, true, false.
     */
    private void showPage(Gallery gallery, int page, int title) {
        mHost.waitUntil("page " + page, () -> gallery.getSelectedItemPosition() == page
                && gallery.getSelectedView() != null
                && mTutorial.getString(title).equals(((TextView) gallery.getSelectedView()
                        .findViewById(R.id.tutorial_gallery_item_title)).getText().toString()), 3000);
        TableRow markers = (TableRow) mTutorial.findViewById(R.id.page_marker_row);
        for (int i = 0; i < markers.getChildCount(); i++) {
            assertEquals(i == page, markers.getChildAt(i).isSelected());
        }
    }

    /**
     * Clicks the button on the currently selected page. It resolves the toast text once, then
     * polls TestSupport.latestToast() for up to 5000 ms until it matches.
     */
    private void tapPageButton(Gallery gallery, int toast) {
        gallery.getSelectedView().findViewById(R.id.tutorial_gallery_item_button).performClick();
        String text = mTutorial.getString(toast);
        mHost.waitUntil("toast " + text, () -> text.equals(TestSupport.latestToast()), 5000);
    }
}
