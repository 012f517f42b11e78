package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garraren.base.activity.AuthActivity;
import com.garraren.base.activity.TutorialActivity;
import com.garraren.core.facebook.FacebookAPI;
import com.garraren.core.model.User;

import org.junit.Test;

/** Job 3: sign in with Facebook through the SDK stand-in and user/auth_with_service_token. */
public class FacebookSignInTest extends AppTest {

    @Test
    public void facebookButtonSignsIn() {
        AuthActivity auth = TestSupport.openAuthFromFeed(mHost);
        // Both pages' buttons share one listener; the sign-in page's is tapped.
        assertTrue(auth.findViewById(R.id.auth_register_facebook_button).hasOnClickListeners());
        auth.findViewById(R.id.auth_already_have_account).performClick();
        auth.findViewById(R.id.auth_login_facebook_button).performClick();

        mHost.waitFor(TutorialActivity.class, 5000);
        assertTrue(User.getInstance().isAuthenticated());
        assertTrue(User.getInstance().hasFacebookAuth());
        assertEquals(FacebookAPI.getInstance().getAccessToken(), User.getInstance().getFacebookToken());
    }
}
