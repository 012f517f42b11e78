// Stand-in for HockeyApp's update-check library: the cached version list of the update service,
// which can't be had here.
package net.hockeyapp.android;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionCache {

    private static final String PREFS_NAME = "HockeyApp";
    private static final String KEY_VERSION_INFO = "versionInfo";

    public static String getVersionInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_VERSION_INFO, "[]");
    }

    public static void setVersionInfo(Context context, String json) {
        SharedPreferences.Editor ed = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString(KEY_VERSION_INFO, json);
        ed.commit();
    }
}
