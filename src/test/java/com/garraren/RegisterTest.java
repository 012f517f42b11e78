/*
 * Runs the register page through four refused attempts and one accepted one, then follows the
 * sign-up into the tutorial and back to the main tabs. The register helper fills the four fields.
 * It then either clicks Register and waits for the named toast, or, when given no toast, submits
 * with the keyboard's Done action and leaves the waiting to the caller.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.TutorialActivity;
import com.garraren.core.model.User;
import com.google.android.c2dm.C2DMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 1: sign up on AuthActivity's register page, with the refusals the code shows. */
public class RegisterTest extends AppTest {

    @Test
    public void registerShowsRefusalsThenSignsUpToTheTutorial() throws Exception {
        // This account is made on the server beforehand, so the fourth attempt hits an address
        // that is already taken.
        TestSupport.register(mServer, "taken@example.com", "secret1");
        AuthActivity auth = TestSupport.openAuthFromFeed(mHost);
        ViewFlipper flipper = (ViewFlipper) auth.findViewById(R.id.auth_flipper);
        assertEquals(R.id.auth_register, flipper.getCurrentView().getId());

        // An empty e-mail, a five-letter password and unequal passwords are refused with the app's
        // own strings; the taken address is refused with the server's text.
        register(auth, "", "Ann", "secret1", "secret1", auth.getString(R.string.user_auth_email_not_valid));
        register(auth, "ann@example.com", "Ann", "short", "short", auth.getString(R.string.user_auth_password_not_valid));
        register(auth, "ann@example.com", "Ann", "secret1", "secret2", auth.getString(R.string.user_auth_password_mismatch));
        register(auth, "taken@example.com", "Ann", "secret1", "secret1", "This e-mail address is already registered");
        // None of the refused attempts may leave the user signed in.
        assertFalse(User.getInstance().isAuthenticated());

        // The keyboard's Done on the last field registers too.
        register(auth, "ann@example.com", "Ann", "secret1", "secret1", null);
        TutorialActivity tutorial = mHost.waitFor(TutorialActivity.class, 5000);
        // The auth screen closes itself once the tutorial starts.
        assertTrue(auth.isFinishing() || auth.isDestroyed());
        assertTrue(User.getInstance().isAuthenticated());
        assertEquals("ann@example.com", User.getInstance().getEmail());
        assertEquals("Ann", User.getInstance().getName());

        // Back on the main tabs, the server has this device's push registration for the new user.
        tutorial.findViewById(R.id.tutorial_close).performClick();
        mHost.waitFor(MainTabActivity.class, 2000);
        String registration = C2DMessaging.getRegistrationId(RuntimeEnvironment.getApplication());
        // Passes only when the server holds exactly this device's one registration under the new
        // user's token.
        mHost.waitUntil("the push registration", () -> mServer.pushRegistrations(User.getInstance().getToken())
                .equals(List.of(registration)), 5000);
    }

    /** Fills the page and taps Register, waiting for the toast expected; with none, submits from the keyboard. */
    private void register(AuthActivity auth, String email, String name, String password, String verify, String toast) {
        ((EditText) auth.findViewById(R.id.auth_register_email)).setText(email);
        ((EditText) auth.findViewById(R.id.auth_register_display_name)).setText(name);
        ((EditText) auth.findViewById(R.id.auth_register_password)).setText(password);
        ((EditText) auth.findViewById(R.id.auth_register_password_verified)).setText(verify);
        // With no toast expected the helper returns right away, and the caller waits for the next
        // screen.
        if (toast == null) {
            ((EditText) auth.findViewById(R.id.auth_register_password_verified)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        } else {
            auth.findViewById(R.id.auth_register_button).performClick();
            // Polls for up to five seconds until the latest toast equals the expected text.
            mHost.waitUntil("toast " + toast, () -> toast.equals(TestSupport.latestToast()), 5000);
        }
    }
}
