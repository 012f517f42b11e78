/*
 * Checks the sign-in prompt that a guest gets from the Settings menu item on the main tabs. The
 * same prompt is opened three times, through promptFromSettings, which also checks its title and
 * its proceed button. After "Not now" and after Back, stayedAsGuest checks that the dialog is
 * closed, the main tabs are still on top and nobody is signed in. The last prompt's proceed button
 * must open the sign-in screen.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.core.model.User;
import com.garraren.core.service.TaskService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: a guest asking for Settings from the main tabs' menu gets the sign-in prompt. */
public class GuestPromptTest extends AppTest {

    @Test
    public void settingsAsGuestOffersSignIn() {
        // The main tabs are only launched once the task service reports ready.
        mHost.waitUntil("the task service", TaskService::isReady, 5000);
        // The tab extra is the enum's ordinal, so the feed tab is shown first.
        MainTabActivity main = (MainTabActivity) mHost.launch(new Intent(RuntimeEnvironment.getApplication(),
                MainTabActivity.class).putExtra(MainTabActivity.EXTRAS_WHICH_TAB, MainTabActivity.TabType.FEED.ordinal()));

        // "Not now", then Back: the dialog goes and the guest stays where they were.
        promptFromSettings(main).findViewById(R.id.inform_user_dlg_left_button).performClick();
        stayedAsGuest(main);
        // The Back press goes to the dialog itself, not to the activity behind it.
        promptFromSettings(main).onBackPressed();
        stayedAsGuest(main);

        promptFromSettings(main).findViewById(R.id.inform_user_dlg_right_button).performClick();
        mHost.waitFor(AuthActivity.class, 5000);
    }

    private void stayedAsGuest(MainTabActivity main) {
        // Gives the dialog and any screen change half a second before the checks.
        mHost.settle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertSame(main, mHost.current());
        assertFalse(User.getInstance().isAuthenticated());
    }

    private Dialog promptFromSettings(MainTabActivity main) {
        // Each menu click is expected to show a new dialog, which getLatestDialog then returns.
        shadowOf(main).clickMenuItem(R.id.app_menu_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.inform_user_log_in_title), shadowOf(dialog).getTitle().toString());
        assertEquals(main.getString(R.string.inform_user_log_in_option_proceed),
                ((Button) dialog.findViewById(R.id.inform_user_dlg_right_button)).getText().toString());
        return dialog;
    }
}
