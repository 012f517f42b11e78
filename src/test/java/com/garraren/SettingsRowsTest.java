/*
 * Opens Settings two ways and checks which row is in view: from the options menu the cache row is
 * the first child and the accounts row is not wholly shown, while spawning with the ACCOUNTS type
 * scrolls the accounts row wholly into view.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.SettingsActivity;

import org.junit.Test;

public class SettingsRowsTest extends AppTest {

    @Test
    public void settingsOpenOnTheRowAskedFor() throws Exception {
        TestSupport.signUp(mServer, "rows@example.com");
        MainTabActivity main = TestSupport.toMainTabs(mHost);

        // The options menu asks for the cache row: it is the first one shown.
        shadowOf(main).clickMenuItem(R.id.app_menu_settings);
        SettingsActivity settings = mHost.waitFor(SettingsActivity.class, 2000);
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        assertEquals(0, list.getFirstVisiblePosition());
        // The seek bar's parent is its row, so this checks the cache row is the list's first
        // child.
        assertSame(settings.findViewById(R.id.settings_cache_seek_bar).getParent(), list.getChildAt(0));
        assertFalse(shownWhole(list, settings.findViewById(R.id.settings_accounts_spool_item).getParent()));
        settings.findViewById(R.id.settings_close).performClick();
        mHost.waitFor(MainTabActivity.class, 2000);

        // The tutorial asks for the accounts row: it is scrolled into view.
        SettingsActivity.spawnActivity(main, SettingsActivity.SettingsType.ACCOUNTS);
        settings = mHost.waitFor(SettingsActivity.class, 2000);
        list = (ListView) settings.findViewById(R.id.settings_list);
        assertTrue(shownWhole(list, settings.findViewById(R.id.settings_accounts_spool_item).getParent()));
    }

    /**
     * A row counts as wholly shown only if it is a direct child of the list and both its top and
     * bottom fall within the list's height; a row not currently laid out in the list fails the
     * first test.
     */
    private static boolean shownWhole(ListView list, Object row) {
        View view = (View) row;
        return view.getParent() == list && view.getTop() >= 0 && view.getBottom() <= list.getHeight();
    }
}
