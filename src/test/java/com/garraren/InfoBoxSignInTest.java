/*
 * A registered user, still a guest on the device, taps the Home info box and is sent to sign in.
 * The intro flag must still be set on the sign-in screen and cleared once the sign-in is handed
 * back, while the main tabs stay open underneath.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.TutorialActivity;
import com.garraren.core.model.User;

import org.junit.Test;

/** Issue 5, job 6: the Home info box sends a guest to sign in, and the main tabs hand the result to Home. */
public class InfoBoxSignInTest extends AppTest {

    @Test
    public void homeInfoBoxSignsInAndDismissesTheIntro() throws Exception {
        // The account exists on the server only; the app starts out as a guest.
        TestSupport.register(mServer, "cy@example.com", "secret1");
        MainTabActivity main = TestSupport.openHome(mHost);
        TextView button = (TextView) main.findViewById(R.id.info_box_button);
        assertEquals(main.getString(R.string.button_log_in_to_spool), button.getText().toString());

        button.performClick();
        AuthActivity auth = mHost.waitFor(AuthActivity.class, 5000);
        // Reaching the sign-in screen alone does not clear the intro flag.
        assertTrue(User.getInstance().shouldSeeHomeIntro());
        auth.findViewById(R.id.auth_already_have_account).performClick();
        ((EditText) auth.findViewById(R.id.auth_login_username)).setText("cy@example.com");
        ((EditText) auth.findViewById(R.id.auth_login_password)).setText("secret1");
        auth.findViewById(R.id.auth_login_button).performClick();

        mHost.waitFor(TutorialActivity.class, 5000);
        // The flag is cleared only after the sign-in result comes back, so this waits beyond the
        // tutorial appearing.
        mHost.waitUntil("the sign-in handed to Home", () -> !User.getInstance().shouldSeeHomeIntro(), 5000);
        assertTrue(User.getInstance().isAuthenticated());
        // The main tabs received the result and are still running, not finished and rebuilt.
        assertFalse(main.isFinishing());
    }
}
