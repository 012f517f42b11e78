/*
 * Signs up a user, reaches the main tabs and clicks the Report Issue menu item, expecting a send
 * intent to the support address with the user's e-mail in its subject.
 */
package com.garraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garraren.base.activity.MainTabActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class ReportIssueTest extends AppTest {

    @Test
    public void reportAnIssueWritesToSupport() throws Exception {
        TestSupport.signUp(mServer, "reporter@example.com");
        MainTabActivity main = TestSupport.toMainTabs(mHost);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains the activities started on the way to the main tabs, so the next one read is the
        // mail.
        while (app.getNextStartedActivity() != null) {
            // screens already opened
        }

        shadowOf(main).clickMenuItem(R.id.app_menu_report_issue);
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail has exactly one recipient.
        assertArrayEquals(new String[] {"support@app-support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback on Spool for Android - reported by: reporter@example.com",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
