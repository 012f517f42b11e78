/*
 * Opens a recording's URL in another app and finishes at once without showing any UI. YouTube
 * watch links go to a player app through the vnd.youtube scheme if one is installed. Every other
 * URL, and YouTube links when no such app exists, goes to a generic ACTION_VIEW intent.
 */
package com.garraren.base.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garraren.base.SpoolApp;
import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingContent;

import java.util.List;

/**
 * Class to view web embedded recordings
 * 
 */
public class ViewEmbedActivity extends SpoolActivity {

	public static final String EXTRAS_URL = "url";
	
	private static final String TAG = "Spool" + ViewEmbedActivity.class.getSimpleName();
	private Recording mRecording;
	private RecordingContent mRecordingContentEmbed;
	
	/**
	 * Spawns the activity
	 * @param context
	 * @param url
	 */
	public static void spawnActivity(Context context, String url) {
		Intent intent = new Intent(context, ViewEmbedActivity.class);
		intent.putExtra(EXTRAS_URL, url);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		watch(getIntent().getStringExtra(EXTRAS_URL));
		// Nothing to show once the viewer is started
		finish();
	}

	private void watch(String url){
		Uri builtUri = Uri.parse(url);
		if (builtUri.getHost() != null && builtUri.getHost().matches(".*\\.youtube\\.com")
				&& builtUri.getQueryParameter("v") != null) {
			// Youtube video
			String uriString = "vnd.youtube:"
					+ builtUri.getQueryParameter("v");
			Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(youtube, PackageManager.MATCH_DEFAULT_ONLY);
			// Starting an intent that no activity resolves would fail, so the app is looked up
			// first and the plain viewer is the fallback.
			if (resInfo.size() > 0) {
				if (SpoolApp.canLog()) {
					Log.i(TAG, "Launching youtube player for " + uriString);
				}
				startActivity(youtube);
			} else {
				startViewActivity(builtUri);
			}
		} else {
			startViewActivity(builtUri);
		}
	}
	private void startViewActivity(Uri builtUri) {
		if (SpoolApp.canLog()) {
			Log.i(TAG, "Launching view activity for " + builtUri);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, builtUri);
		startActivity(intent);
	}

}
