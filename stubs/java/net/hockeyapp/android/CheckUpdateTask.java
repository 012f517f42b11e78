// Stand-in for HockeyApp's update-check library: the helpers the app calls to ask the update
// service (which can't be had here) for new builds.
package net.hockeyapp.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdateTask {

    /**
     * The highest "version" among the entries, or currentVersionCode when none is higher.
     */
    public static int findLatestVersion(JSONArray json, int currentVersionCode) {
        int latest = currentVersionCode;
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.optJSONObject(i);
            if (entry != null) {
                latest = Math.max(latest, entry.optInt("version"));
            }
        }
        return latest;
    }

    public static String getURLString(Context context, String baseUrl, String appId, String format) {
        return baseUrl + "api/2/apps/" + appId + "?format=" + format;
    }

    public static String convertStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * Opens the latest build's apk in the browser.
     */
    public static Intent getUpdateIntent(Activity activity, String baseUrl, String appId, JSONArray json) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getURLString(activity, baseUrl, appId, "apk")));
    }
}
