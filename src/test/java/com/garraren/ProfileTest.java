/*
 * Walks the profile tab for a guest and then for a signed-in user. As a guest, both the Settings
 * row and the Memos row open the sign-in prompt instead of their screens. After signing up, the
 * tab shows the user's name, and the two rows open Settings and Memos in turn. Last, asking for
 * the main screen with the profile tab selects that tab.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.MemosActivity;
import com.garraren.base.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTest {

    @Test
    public void profileShowsTheUserAndOpensSettingsAndMemos() throws Exception {
        MainTabActivity main = TestSupport.toMainTabs(mHost);
        TestSupport.showTab(main, MainTabActivity.TabType.PROFILE);

        // A guest's Settings and Memos rows ask to sign in first.
        for (int row : new int[] {R.id.profile_settings, R.id.profile_memos}) {
            main.findViewById(row).performClick();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.inform_user_log_in_info),
                    ((TextView) prompt.findViewById(R.id.inform_user_dlg_text)).getText().toString());
            prompt.dismiss();
        }
        // The avatar is visible for guests too, so the same check after sign-up says nothing about
        // whether the picture changed.
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_avatar).getVisibility());

        // Signed in, the tab shows the user's name, and the rows open Settings and Memos.
        TestSupport.signUp(mServer, "profile@example.com");
        // Switching to another tab and back makes the profile tab redraw with the newly stored
        // user.
        TestSupport.showTab(main, MainTabActivity.TabType.FEED);
        TestSupport.showTab(main, MainTabActivity.TabType.PROFILE);
        assertEquals("Test User", ((TextView) main.findViewById(R.id.profile_user_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_avatar).getVisibility());

        main.findViewById(R.id.profile_settings).performClick();
        mHost.waitFor(SettingsActivity.class, 2000).findViewById(R.id.settings_close).performClick();
        mHost.waitFor(MainTabActivity.class, 2000).findViewById(R.id.profile_memos).performClick();
        mHost.waitFor(MemosActivity.class, 2000);

        // The main screen asked for with its profile tab shows that tab.
        MainTabActivity.spawnActivity(mHost.current(), MainTabActivity.TabType.PROFILE);
        // The tab host is keyed by the enum constant's string form, so the current tag is compared
        // with toString().
        assertEquals(MainTabActivity.TabType.PROFILE.toString(),
                mHost.waitFor(MainTabActivity.class, 2000).getTabHost().getCurrentTabTag());
    }
}
