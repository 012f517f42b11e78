package com.garraren;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garraren.base.dialog.SpoolOptionDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The option dialogs (trash, more, share): one button an option. */
final class Options {

    private Options() {
    }

    /** The options of the option dialog on screen, top to bottom. */
    static List<String> shown(Host host) {
        host.waitUntil("an option dialog", () -> ShadowDialog.getLatestDialog() instanceof SpoolOptionDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        LinearLayout layout = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.options_dialog_layout);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            options.add(((Button) layout.getChildAt(i)).getText().toString());
        }
        return options;
    }

    /** Checks that exactly the expected options are offered, then taps the chosen one. */
    static void choose(Host host, int choice, int... expected) {
        List<String> wanted = new ArrayList<>();
        for (int option : expected) {
            wanted.add(RuntimeEnvironment.getApplication().getString(option));
        }
        assertEquals(wanted, shown(host));
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.options_dialog_layout);
        layout.getChildAt(wanted.indexOf(RuntimeEnvironment.getApplication().getString(choice))).performClick();
        host.settle(300);
    }
}
