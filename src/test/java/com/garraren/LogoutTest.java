/*
 * Checks that logging out from Settings wipes the device and then ends the process. A signed-up
 * user first has one recording and its memo, plus an extra file in the storage directory, and then
 * confirms Log out. Afterwards the recordings, memos, storage directory and sign-in must be gone,
 * and the progress dialog must show 100%. The test then fakes a logout cut short, signed in again
 * with the in-logout mark set, and checks that a fresh launch finishes it. endOfProcess turns the
 * app's exit into a return value so the test can observe it.
 */
package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Environment;

import com.garraren.base.activity.MainTabActivity;
import com.garraren.base.activity.SettingsActivity;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.model.User;
import com.garraren.core.orm.MemoORM;
import com.garraren.core.orm.RecordingORM;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

public class LogoutTest extends AppTest {

    private HttpServer mPages;

    @Before
    public void setUp() throws Exception {
        // A single local HTML page; pageUrl(mPages, 0) below addresses it.
        mPages = TestSupport.servePages("text/html; charset=utf-8",
                "<html><head><title>Tide tables</title></head><body><p>High water at noon.</p></body></html>"
                        .getBytes(UTF_8));
    }

    @After
    public void tearDown() {
        // A zero delay stops the server at once, freeing its port between tests.
        mPages.stop(0);
    }

    @Test
    public void logoutWipesTheDeviceAndEndsTheProcess() throws Exception {
        // External storage is reported as mounted before the app starts, as the storage directory
        // is written and checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.signUp(mServer, "logout@example.com");
        TestSupport.enqueue(mServer, TestSupport.pageUrl(mPages, 0));
        Host host = new Host();
        MainTabActivity main = TestSupport.toMainTabs(host);
        // Both counts must reach one before logout, so the emptiness checks afterwards show
        // deletion rather than data that never arrived.
        host.waitUntil("the recording and its memo", () -> RecordingORM.getInstance().getRecordingUuids().size() == 1
                && MemoORM.getInstance().getNumMemosAfter(0) == 1, 10000);
        // A file the app keeps in its storage directory.
        File kept = new File(DownloadManager.getInstance().getStorageDirectory(), "extras/kept");
        // A nested directory makes the wipe check below cover subdirectories, not only top-level
        // files.
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1});

        // Profile, Settings, the Spool account's Log out, and confirm.
        TestSupport.showTab(main, MainTabActivity.TabType.PROFILE);
        main.findViewById(R.id.profile_settings).performClick();
        SettingsActivity settings = host.waitFor(SettingsActivity.class, 2000);
        settings.findViewById(R.id.settings_accounts_spool_item).findViewById(R.id.settings_accounts_item_logout)
                .performClick();
        // The right button of the confirmation dialog confirms the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.inform_user_dlg_right_button).performClick();

        // LogoutActivity wipes everything with its progress showing, then ends the process.
        assertEquals("exit 0", endOfProcess(host));
        // Read after the exit, the latest dialog is the logout progress, and its message must be
        // the string resource with 100% filled into its %1$s slot.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_logout_progress).replace("%1$s", "100%"),
                shadowOf(progress).getMessage().toString());
        assertTrue(RecordingORM.getInstance().getRecordingUuids().isEmpty());
        assertEquals(0, MemoORM.getInstance().getNumMemosAfter(0));
        // The directory itself must be gone, including the extras/kept file written above.
        assertFalse(new File(DownloadManager.getInstance().getStorageDirectory()).exists());
        assertFalse(User.getInstance().isAuthenticated());
        assertFalse(User.getInstance().isInLogout());

        // A logout cut short (signed in again, the in-logout mark left behind) is finished on the
        // next launch, before anything else.
        User.getInstance().storeAuth(TestSupport.post(mServer, "api/auth_with_stats",
                "userid", "logout@example.com", "password", "secret1"));
        // Setting the mark by hand stands for a process stopped partway through a logout, after
        // the new sign-in was stored.
        User.getInstance().setInLogout(true);
        Host next = new Host();
        // A new Host launches the app from scratch, and that launch must run the logout and exit
        // again.
        next.launch();
        assertEquals("exit 0", endOfProcess(next));
        assertFalse(User.getInstance().isAuthenticated());
        assertFalse(User.getInstance().isInLogout());
    }

    /**
     * Runs the app until it ends the process (LogoutActivity.onDestroy calls System.exit(0)) and
     * returns how it ended. The test JVM must not end with it: for that while, a security
     * manager turns the exit into an exception.
     */
    @SuppressWarnings("removal")
    private static String endOfProcess(Host host) {
        // Both checkPermission overrides are no-ops, so every other permission passes, including
        // the reset to null in finally; only checkExit behaves differently.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status is carried in the message, so a normal exit reads as exit 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The condition is never true, so only the exception from the exit check ends the wait
            // early; a normal return means the process did not end within 15 seconds.
            host.waitUntil("the end of the process", () -> false, 15000);
            return "still running";
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            // Removing the manager in finally brings normal exits back for later tests and for the
            // test JVM itself.
            System.setSecurityManager(null);
        }
    }
}
