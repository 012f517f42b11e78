/*
 * Checks sign-in for a user who already has items on the server. Two recordings are enqueued
 * straight through the API, and then the login form is filled in and submitted. The test waits for
 * the older-items dialog, checks its title and that two recordings were counted at install, and
 * presses its right button. It then expects auto-expiry on install, both recordings synced with
 * EXPIRED cache status, the sign-in screen closed and no tutorial shown.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.TutorialActivity;
import com.garraren.core.model.Recording;
import com.garraren.core.model.User;
import com.garraren.core.orm.RecordingORM;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: signing in with items on the server asks how to download them, then syncs the list. */
public class OldItemsTest extends AppTest {

    @Test
    public void manualDownloadChoiceThenListSynced() throws Exception {
        JSONObject user = TestSupport.register(mServer, "cat@example.com", "secret1");
        // Two items, so the count stored at install is expected to be 2.
        String[] uuids = new String[2];
        for (int i = 0; i < uuids.length; i++) {
            // Enqueues directly with the user's token and enqueue key, for the paths oauth/page0
            // and oauth/page1 on the test server.
            uuids[i] = TestSupport.post(mServer, "api/enqueue", "token", user.getString("token"),
                    "enqueue_key", user.getString("enqueue_key"), "visibility", "private",
                    "recording", new JSONObject().put("url", mServer.baseUrl() + "oauth/page" + i)
                            .put("type", "record").toString())
                    .getJSONObject("recording").getString("uuid");
        }

        AuthActivity auth = TestSupport.openAuthFromFeed(mHost);
        auth.findViewById(R.id.auth_already_have_account).performClick();
        ((EditText) auth.findViewById(R.id.auth_login_username)).setText("cat@example.com");
        ((EditText) auth.findViewById(R.id.auth_login_password)).setText("secret1");
        auth.findViewById(R.id.auth_login_button).performClick();

        // Requiring the right button means the dialog on screen is the two-button older-items one,
        // not some other dialog.
        mHost.waitUntil("the older-items dialog",
                () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.inform_user_dlg_right_button) != null, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(auth.getString(R.string.inform_user_old_items_title), shadowOf(dialog).getTitle().toString());
        assertEquals(2, User.getInstance().getNumRecordingsOnInstall());
        // The right button is the choice to download items when opened, which the next line checks
        // as auto-expiry on install.
        dialog.findViewById(R.id.inform_user_dlg_right_button).performClick();
        assertTrue(User.getInstance().shouldAutoexpireOnInstall());

        // Up to 10 seconds for both recordings to be stored locally.
        mHost.waitUntil("the list synced", () -> RecordingORM.getInstance().getNumRecordings() == 2, 10000);
        assertTrue(auth.isFinishing() || auth.isDestroyed());
        // Checks every activity the host opened; none may be the tutorial.
        assertTrue(mHost.opened.stream().noneMatch(TutorialActivity.class::isInstance));
        for (String uuid : uuids) {
            // Chosen "when I open them": items that were there at sign-in are not downloaded.
            assertEquals(Recording.CacheStatus.EXPIRED, RecordingORM.getInstance().loadRecording(uuid).getCacheStatus());
        }
    }
}
