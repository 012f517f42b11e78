/*
 * Checks the accounts settings screen end to end against the replacement server. The e-mail row
 * adds the save address to the device's contacts, one OAuth account links through the server's
 * Allow page, and another fails through Deny. The profile then shows the linked account's picture,
 * and disconnecting clears the link on the server and on the device. tapLink plays the web view's
 * part by walking the server's pages, and pixel compares pictures by their centre colour.
 */
package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.OAuthActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.core.model.User;

import org.junit.Test;

import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountsTest extends AppTest {

    @Test
    public void accountsAreLinkedAndUnlinked() throws Exception {
        // The device account whose contact rows the test reads back after the e-mail row is
        // tapped.
        DeviceState.Contacts contacts = DeviceState.withAccountAndContacts("me@example.com");
        TestSupport.signUp(mServer, "accounts@example.com");
        MainTabActivity main = TestSupport.toMainTabs(mHost);
        SettingsActivity.spawnActivity(main, SettingsActivity.SettingsType.ACCOUNTS);
        SettingsActivity settings = mHost.waitFor(SettingsActivity.class, 2000);
        assertEquals("accounts@example.com", accountName(settings, R.id.settings_accounts_spool_item));

        // The e-mail row adds the save-by-e-mail address to the device account's contacts.
        String enqueueEmail = User.getInstance().getEnqueueEmail();
        button(settings, R.id.settings_accounts_email_item, R.id.settings_accounts_item_connect).performClick();
        TestSupport.waitForToast(mHost, settings.getString(R.string.toast_spool_added_to_contacts));
        // The first contact row holds the account type, the account name, the display name and the
        // address.
        assertArrayEquals(new String[] {"com.google", "me@example.com", "Spool", enqueueEmail},
                contacts.people.get(0));
        assertEquals(enqueueEmail, accountName(settings, R.id.settings_accounts_email_item));

        // Facebook: Connect opens the service's page; Allow reaches the success end, the link is
        // read from user/settings, and the row shows the account.
        button(settings, R.id.settings_accounts_facebook_item, R.id.settings_accounts_item_connect).performClick();
        OAuthActivity oauth = mHost.waitFor(OAuthActivity.class, 2000);
        tapLink(oauth, "Allow");
        // The longer wait covers the page walk plus the settings fetch that reads the link.
        settings = mHost.waitFor(SettingsActivity.class, 5000);
        TestSupport.waitForToast(mHost, settings.getString(R.string.toast_success));
        assertEquals("Test User", accountName(settings, R.id.settings_accounts_facebook_item));
        assertEquals(View.VISIBLE, button(settings, R.id.settings_accounts_facebook_item,
                R.id.settings_accounts_item_logout).getVisibility());

        // Google: Deny reaches the failure end.
        button(settings, R.id.settings_accounts_google_item, R.id.settings_accounts_item_connect).performClick();
        tapLink(mHost.waitFor(OAuthActivity.class, 2000), "Deny");
        settings = mHost.waitFor(SettingsActivity.class, 5000);
        TestSupport.waitForToast(mHost, settings.getString(R.string.toast_oauth_failed));
        assertEquals(View.VISIBLE, button(settings, R.id.settings_accounts_google_item,
                R.id.settings_accounts_item_connect).getVisibility());

        // The profile shows the Facebook account's picture in place of the default.
        settings.findViewById(R.id.settings_close).performClick();
        mHost.waitFor(MainTabActivity.class, 2000);
        TestSupport.showTab(main, MainTabActivity.TabType.PROFILE);
        ImageView avatar = (ImageView) main.findViewById(R.id.profile_avatar);
        // The reference colour comes straight from the server's picture for the linked id, so the
        // avatar is matched against what the server serves.
        int picture = pixel(BitmapFactory.decodeStream(
                new URL(mServer.baseUrl() + "graph/" + User.getInstance().getFacebookId() + "/picture").openStream()));
        // Polled because the picture arrives in the background. The avatar must be both visible
        // and showing that picture.
        mHost.waitUntil("the Facebook picture", () -> avatar.getVisibility() == View.VISIBLE
                && pixel(((BitmapDrawable) avatar.getDrawable()).getBitmap()) == picture, 10000);
        assertEquals(View.GONE, main.findViewById(R.id.profile_avatar_loading).getVisibility());

        // Disconnect unlinks it at the server and leaves nothing of it: the profile is back to the
        // default picture.
        SettingsActivity.spawnActivity(main, SettingsActivity.SettingsType.ACCOUNTS);
        SettingsActivity last = mHost.waitFor(SettingsActivity.class, 2000);
        button(last, R.id.settings_accounts_facebook_item, R.id.settings_accounts_item_logout).performClick();
        mHost.waitUntil("unlinked", () -> button(last, R.id.settings_accounts_facebook_item,
                R.id.settings_accounts_item_connect).getVisibility() == View.VISIBLE, 5000);
        // Asks the server directly, so the check does not rest on what the app has cached.
        assertFalse(TestSupport.post(mServer, "user/settings", "token", User.getInstance().getToken())
                .getBoolean("facebook"));
        // The concatenation is "" only when id and token are both empty; a null in either would
        // give "null".
        assertEquals("", User.getInstance().getFacebookId() + User.getInstance().getFacebookToken());
        last.findViewById(R.id.settings_close).performClick();
        mHost.waitFor(MainTabActivity.class, 2000);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        // The centre colour differs from the linked picture, meaning the default is back.
        assertNotEquals(picture, pixel(((BitmapDrawable) avatar.getDrawable()).getBitmap()));
        assertEquals(View.GONE, main.findViewById(R.id.profile_avatar_loading).getVisibility());
    }

    private static int pixel(Bitmap picture) {
        // The centre pixel, e.g. (50, 30) for a 100 x 60 bitmap.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /**
     * Does what the web view does when the link is tapped on the page it shows: the app's client
     * sees the link and each page it leads to start, following the page's refresh (the Allow
     * link's page links the account, then moves on to the success end).
     */
    private static void tapLink(OAuthActivity oauth, String link) throws Exception {
        WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // Group 1 is the href of an anchor whose text is exactly the link name, e.g. <a
        // href="/ok">Allow< gives "/ok". Group 2 is the target of a url= refresh.
        Pattern next = Pattern.compile("<a href=\"([^\"]+)\">" + link + "<|url=([^\"]+)\"");
        // Each pass fetches the current page again; the walk ends on a page with neither a
        // matching link nor a refresh.
        for (Matcher m = next.matcher(read(url)); m.find(); m = next.matcher(read(url))) {
            // Relative targets resolve against the page they came from.
            url = URI.create(url).resolve(m.group(1) != null ? m.group(1) : m.group(2)).toString();
            if (m.group(1) != null) {
                // Only a tapped link goes through shouldOverrideUrlLoading, where the app can
                // catch it. A refresh only reports its page start.
                client.shouldOverrideUrlLoading(web, url);
            }
            client.onPageStarted(web, url, null);
        }
    }

    private static String read(String url) throws Exception {
        // Reads the whole page body as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), UTF_8);
    }

    /**
     * Every row reuses the same child ids, so the lookup is scoped to the row first.
     */
    private static String accountName(SettingsActivity settings, int item) {
        return ((TextView) settings.findViewById(item).findViewById(R.id.settings_accounts_item_account_name))
                .getText().toString();
    }

    private static View button(SettingsActivity settings, int item, int button) {
        return settings.findViewById(item).findViewById(button);
    }
}
