package com.garraren;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import android.widget.Toast;

import com.garraren.base.activity.IntroActivity;
import com.garraren.base.activity.MainTabActivity;

import org.robolectric.RuntimeEnvironment;

/** Steps a person takes on the app's screens, and what they see. */
final class Screens {

    private Screens() {
    }

    /** From the launcher icon past the intro to the main tabs. */
    static MainTabActivity toMainTabs(Host host) {
        host.launch();
        host.waitFor(IntroActivity.class, 5000).findViewById(R.id.intro_skip).performClick();
        return host.waitFor(MainTabActivity.class, 2000);
    }

    /** Taps the tab's button in the tab bar (the profile tab is the third: TabType has MEMOS before it). */
    static void showTab(MainTabActivity main, MainTabActivity.TabType tab) {
        int index = tab == MainTabActivity.TabType.PROFILE ? 2 : tab.ordinal();
        main.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
    }

    /** Settles until a toast with the text has been shown. */
    static void waitForToast(Host host, String text) {
        host.waitUntil("toast \"" + text + "\"", () -> {
            for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                if (text.equals(((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString())) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }
}
