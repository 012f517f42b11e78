/*
 * Holds the process-wide app object, set in the constructor so it exists before onCreate. It reads
 * its settings from string resources, reports network, battery and foreground state, and queues
 * background tasks on the TaskService singleton. onCreate starts the task and cache services and
 * registers for push. Each queueing method drops its task when the service has no instance yet.
 * Coming to the foreground may send the push registration id on.
 */
package com.garraren.core;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.garraren.core.metrics.MetricLog;
import com.garraren.core.model.User;
import com.garraren.core.service.CacheMonitorService;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.APIAuthTask;
import com.garraren.core.task.APIC2DMExpireRegistrationIdTask;
import com.garraren.core.task.APIC2DMSendRegistrationIdTask;
import com.garraren.core.task.APIMemoSyncTask;
import com.garraren.core.task.APIRefreshAllContactsTask;
import com.garraren.core.task.APISendDeviceSettingsTask;
import com.garraren.core.task.HockeyUpdateCheckTask;
import com.garraren.core.task.RecordingUpgradeTask;
import com.garraren.core.task.ScheduledSyncTask;
import com.garraren.core.task.Task;
import com.google.android.c2dm.C2DMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application base: the process singleton, the app's settings (base URL, logging, market) and the
 * entry points that queue the app's background work on the TaskService.
 */
public class CoreApp extends Application {

    private static final String TAG = "Spool" + CoreApp.class.getSimpleName();

    public static final String HOCKEY_APP_ID = "00000000000000000000000000000000";

    /**
     * Null until the constructor runs; getInstance returns it unchecked.
     */
    private static CoreApp sInstance;
    /**
     * False until onCreate reads app_logging, so printStackTrace logs nothing before then.
     */
    private static boolean sCanLog = false;

    /**
     * Volatile, so a change made on one thread is seen by readers on another.
     */
    private volatile boolean mInForeground = false;
    /**
     * MetricLog's static logEvent methods add to this instance through getInstance, so events need
     * the app object to exist.
     */
    private final MetricLog mMetrics = new MetricLog();

    public CoreApp() {
        // Set here: DataProvider.onCreate runs before Application.onCreate.
        sInstance = this;
    }

    public static CoreApp getInstance() {
        return sInstance;
    }

    public static boolean canLog() {
        return sCanLog;
    }

    public static void printStackTrace(Throwable t) {
        if (sCanLog) {
            // String.valueOf turns a null message into "null", so Log.e always gets a string.
            Log.e(TAG, String.valueOf(t.getMessage()), t);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // parseBoolean gives true only for "true" in any case; any other value turns logging off.
        sCanLog = Boolean.parseBoolean(getString(R.string.app_logging));

        // Started first: addTask and syncList do nothing until TaskService has an instance.
        startService(TaskService.getIntent(this, true));
        startService(new Intent(this, CacheMonitorService.class));
        C2DMessaging.register(this, getString(R.string.c2dm_sender));
    }

    public int getNotificationIcon() {
        return getApplicationInfo().icon;
    }

    public String getBaseUrl() {
        return getString(R.string.app_environment);
    }

    public String getBaseHost() {
        return Uri.parse(getBaseUrl()).getHost();
    }

    public int getAppVersionNumber() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            printStackTrace(e);
            // A missing package gives version 0 rather than an exception.
            return 0;
        }
    }

    public Intent getAppLaunchIntent() {
        // PackageManager returns null when the package has no launcher activity.
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }

    public MetricLog getMetricsObject() {
        return mMetrics;
    }

    public void onAppUpgrade(int oldVersion, int newVersion) {
        // Runs inside the database open: the recordings are upgraded later, from the main tabs.
    }

    // ------------------------------------------------------------------------------------------
    // device state
    // ------------------------------------------------------------------------------------------

    public boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        // No active network gives null info, read as not connected.
        return info != null && info.isConnected();
    }

    public boolean hasWifi() {
        return isNetworkConnected(ConnectivityManager.TYPE_WIFI);
    }

    public boolean hasDataSignal() {
        return isNetworkConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private boolean isNetworkConnected(int type) {
        NetworkInfo info = getConnectivityManager().getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    public int getCurrentBatteryLevel() {
        Intent battery = getBatteryStatus();
        // A missing scale defaults to 100, and a missing level defaults to the scale, i.e. full.
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scaled to a percentage, e.g. level 37 of scale 50 gives 37 * 100 / 50 = 74. The fallback
        // intent gives 100 * 100 / 100 = 100.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, scale) * 100 / scale;
    }

    public boolean isRunningOnBattery() {
        // A plugged value of 0 means no power source. The fallback intent reports AC, so a device
        // without a battery is never on battery.
        return getBatteryStatus().getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
    }

    private Intent getBatteryStatus() {
        // With a null receiver this registers nothing and only returns the last sticky battery
        // broadcast, or null.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // No battery broadcast means a device without a battery: full and plugged in.
        return battery != null ? battery : new Intent().putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
    }

    public boolean inForeground() {
        return mInForeground;
    }

    public void setInForeground(boolean inForeground) {
        mInForeground = inForeground;
        // The push registration may have come while the app was in the background or before
        // sign-in, when the server could not be told: it goes out now if it has not yet.
        String registrationId = C2DMessaging.getRegistrationId(this);
        // All three must hold: in the foreground, signed in and holding a non-empty id.
        if (inForeground && User.getInstance().isAuthenticated() && !registrationId.isEmpty()) {
            // saveRegistrationId queues nothing when this id matches the one the user already has
            // stored.
            saveRegistrationId(registrationId);
        }
    }

    public boolean isMarketAndroid() {
        // Exact, case-sensitive match against the market resource, and likewise for the two checks
        // below.
        return "android".equals(getString(R.string.market));
    }

    public boolean isMarketAmazon() {
        return "amazon".equals(getString(R.string.market));
    }

    public boolean isMarketHockey() {
        return "hockey".equals(getString(R.string.market));
    }

    // ------------------------------------------------------------------------------------------
    // background work: each call only queues a task
    // ------------------------------------------------------------------------------------------

    public void syncList() {
        // After a process restart an activity may come back before the service does.
        if (TaskService.getInstance() != null) {
            TaskService.getInstance().restartScheduledSync(true, ScheduledSyncTask.SyncStep.LOCAL_LOG, null);
        }
    }

    public void syncMemos() {
        addTask(new APIMemoSyncTask(true, null));
    }

    public void checkUserSettings() {
        addTask(new APIAuthTask(true, APIAuthTask.AuthType.USER_SETTINGS, null, null));
    }

    public void sendDeviceSettings() {
        // Build.MODEL and SDK_INT describe the device, and the two autodownload flags come from
        // the signed-in user.
        JSONObject settings = new JSONObject();
        try {
            settings.put("app_version", getAppVersionNumber());
            settings.put("os_version", Build.VERSION.SDK_INT);
            settings.put("device", Build.MODEL);
            settings.put("autodownload_wifi", User.getInstance().canAutodownloadOverWifi());
            settings.put("autodownload_data", User.getInstance().canAutodownloadOverData());
        } catch (JSONException e) {
            // On a JSON error the keys put so far are still sent.
            printStackTrace(e);
        }
        addTask(new APISendDeviceSettingsTask(true, settings.toString(), null));
    }

    public void refreshContacts() {
        // Queued only when the user reports a refresh is due.
        if (User.getInstance().shouldRefreshContacts()) {
            addTask(new APIRefreshAllContactsTask(true, null));
        }
    }

    public void upgradeRecordings() {
        addTask(new RecordingUpgradeTask(false, null));
    }

    public void checkForHockeyUpdate() {
        addTask(new HockeyUpdateCheckTask(true, null));
    }

    public void saveRegistrationId(String registrationId) {
        // Only a changed id is sent, so repeated foreground calls with the same id queue nothing.
        if (!registrationId.equals(User.getInstance().getC2DMRegistrationId())) {
            addTask(new APIC2DMSendRegistrationIdTask(true, registrationId, null));
        }
    }

    public void expireRegistrationId() {
        addTask(new APIC2DMExpireRegistrationIdTask(true, null));
    }

    public void stopTaskService() {
        stopService(new Intent(this, TaskService.class));
    }

    private void addTask(Task task) {
        // When the service is not running the task is dropped, not held for later.
        if (TaskService.getInstance() != null) {
            TaskService.getInstance().addTask(task);
        }
    }
}
