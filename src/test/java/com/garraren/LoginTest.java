/*
 * Drives sign-in end to end against the test server. An account registered on the server and a
 * device account with the same e-mail must prefill the login form. A wrong password must be
 * refused with a toast and leave the user signed out. The right password, sent with the keyboard's
 * Go action, must open the tutorial and store the server's token. Reopening the sign-in screen
 * while signed in must then forward to the start screen.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.LaunchActivity;
import com.garraren.base.activity.TutorialActivity;
import com.garraren.core.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 2: sign in with e-mail and password; the e-mail comes from the device account. */
public class LoginTest extends AppTest {

    @Test
    public void signInWithPrefilledEmail() throws Exception {
        // The token the server issues at registration; the later sign-in must store this same
        // value.
        String token = TestSupport.register(mServer, "bob@example.com", "secret1").getString("token");
        Application app = RuntimeEnvironment.getApplication();
        // A Google-type device account with this e-mail is what the username field is expected to
        // show when the form opens.
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.google"));

        AuthActivity auth = TestSupport.openAuthFromFeed(mHost);
        auth.findViewById(R.id.auth_already_have_account).performClick();
        assertEquals(R.id.auth_login, ((ViewFlipper) auth.findViewById(R.id.auth_flipper)).getCurrentView().getId());
        EditText email = (EditText) auth.findViewById(R.id.auth_login_username);
        EditText password = (EditText) auth.findViewById(R.id.auth_login_password);
        assertEquals("bob@example.com", email.getText().toString());

        password.setText("wrong-one");
        auth.findViewById(R.id.auth_login_button).performClick();
        // Waits on the toast text, since the server's answer arrives asynchronously; the check
        // below confirms the refusal stored no sign-in.
        mHost.waitUntil("the server's refusal", () -> "Wrong e-mail or password".equals(TestSupport.latestToast()), 5000);
        assertFalse(User.getInstance().isAuthenticated());

        // The keyboard's Go on the password field signs in too.
        password.setText("secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        mHost.waitFor(TutorialActivity.class, 5000);
        assertTrue(User.getInstance().isAuthenticated());
        assertEquals(token, User.getInstance().getToken());

        // Signed in, the sign-in screen opened again hands over to the start screen and closes.
        AuthActivity again = (AuthActivity) mHost.launch(new Intent(app, AuthActivity.class));
        // Waiting for the start screen first gives the sign-in screen time to hand over before
        // isFinishing is checked.
        mHost.waitFor(LaunchActivity.class, 2000);
        assertTrue(again.isFinishing());
    }
}
