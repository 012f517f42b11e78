/*
 * Signs up on a device that is on Wi-Fi only with storage mounted, then asks whether an automatic
 * download may start. The defaults (Wi-Fi on, data off) approve it. Turning Wi-Fi off in settings
 * stores the change and denies with a Wi-Fi reason, and turning it back on approves again. Each
 * reopened settings screen shows the stored choices.
 */
package com.garraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.CheckBox;
import android.view.View;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.core.download.DownloadRequest;
import com.garraren.core.model.User;
import com.garraren.core.util.SystemRequestHandler;
import com.garraren.core.util.SystemRequestHandler.RequestResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class AutodownloadTest extends AppTest {

    @Test
    public void autodownloadChoicesAreStoredAndDecideDownloads() throws Exception {
        // The device: on Wi-Fi only, with its storage card in.
        DeviceState.onWifiOnly();
        // Storage and network stay fixed, so only the two settings change between checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        TestSupport.signUp(mServer, "auto@example.com");
        MainTabActivity main = TestSupport.toMainTabs(mHost);
        assertEquals(RequestResponse.DOWNLOAD_REQUEST_APPROVED, autodownload());

        // Over Wi-Fi off, over mobile data on: on Wi-Fi, automatic downloads stop.
        shadowOf(main).clickMenuItem(R.id.app_menu_settings);
        SettingsActivity settings = mHost.waitFor(SettingsActivity.class, 2000);
        CheckBox overWifi = checkBox(settings, R.id.settings_autodownload_wifi_item);
        CheckBox overData = checkBox(settings, R.id.settings_autodownload_data_item);
        assertTrue(overWifi.isChecked());
        assertFalse(overData.isChecked());
        // Each click toggles its box: Wi-Fi goes from on to off and data from off to on.
        overWifi.performClick();
        overData.performClick();
        settings.findViewById(R.id.settings_close).performClick();
        mHost.waitFor(MainTabActivity.class, 2000);
        assertFalse(User.getInstance().canAutodownloadOverWifi());
        assertTrue(User.getInstance().canAutodownloadOverData());
        // The device is on Wi-Fi only, so the refusal names Wi-Fi, even though data downloads are
        // now allowed.
        assertEquals(RequestResponse.NOT_AUTHORIZED_TO_AUTODOWNLOAD_OVER_WIFI, autodownload());

        // Back on: they go on, and the settings screen shows what is stored.
        shadowOf(main).clickMenuItem(R.id.app_menu_settings);
        settings = mHost.waitFor(SettingsActivity.class, 2000);
        overWifi = checkBox(settings, R.id.settings_autodownload_wifi_item);
        // A fresh screen reads the stored choices, so these must match what was saved, not the
        // defaults.
        assertFalse(overWifi.isChecked());
        assertTrue(checkBox(settings, R.id.settings_autodownload_data_item).isChecked());
        overWifi.performClick();
        settings.findViewById(R.id.settings_close).performClick();
        mHost.waitFor(MainTabActivity.class, 2000);
        assertTrue(User.getInstance().canAutodownloadOverWifi());
        assertEquals(RequestResponse.DOWNLOAD_REQUEST_APPROVED, autodownload());
    }

    /** What the download scheduler and the pause check ask before an automatic download. */
    private static RequestResponse autodownload() {
        return SystemRequestHandler.canDownload(DownloadRequest.RequestType.AUTODOWNLOAD);
    }

    private static CheckBox checkBox(SettingsActivity settings, int item) {
        View row = settings.findViewById(item);
        // Both rows use the same checkbox id, so the lookup is scoped to the row.
        return (CheckBox) row.findViewById(R.id.settings_autodownload_item_checkbox);
    }
}
