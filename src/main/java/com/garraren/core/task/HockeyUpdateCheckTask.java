package com.garraren.core.task;

import com.garraren.core.CoreApp;
import com.garraren.core.model.User;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.hockeyapp.android.CheckUpdateTask;
import net.hockeyapp.android.VersionCache;

import org.json.JSONArray;

/******************************************************************
 * Checks for any new beta updates
 ******************************************************************/
public class HockeyUpdateCheckTask extends Task {

	/******************************************************************
	 * Constructor
	 ******************************************************************/
	public HockeyUpdateCheckTask(boolean isAutoTask, TaskListener taskListener) {
		super(isAutoTask, taskListener);
	}

	/******************************************************************
	 * Executes main task
	 ******************************************************************/
	public void run() {
		
		// Any failure, whether cache, network or JSON, is only logged, and the stored version is
		// left as it was.
		try {
			
            /* Get JSON from cache, if exists, and check if update is necessary */
        	JSONArray json = new JSONArray(VersionCache.getVersionInfo(CoreApp.getInstance()));
            // The cached version info is checked first. The network is only used when the cache
            // shows nothing newer than what is stored.
            int newestVersionCode = CheckUpdateTask.findLatestVersion(json, CoreApp.getInstance().getAppVersionNumber());
            // The stored latest version only ever grows.
            if(User.getInstance().getLatestVersionUpdate() < newestVersionCode)
            	User.getInstance().setLatestVersionUpdate(newestVersionCode);
            
            /* If we're connected, check for a new update */
            else if(CoreApp.getInstance().isConnected()) {
	            
	            // Only reached when the cache showed no newer version and there is a connection.
	            URL url = new URL(CheckUpdateTask.getURLString(CoreApp.getInstance(), "https://rink.hockeyapp.net/", CoreApp.HOCKEY_APP_ID, "json"));
		        URLConnection urlConnection = url.openConnection();
	
		        /* Connect to Hockey API */
		        urlConnection.addRequestProperty("User-Agent", "Hockey/Android");
		        // Asks for the connection to be closed after this single response.
		        urlConnection.setRequestProperty("connection", "close");
		        urlConnection.connect();
	
		        /* Parse JSON response and see if it's newer */
		        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
		        String versionInfo = CheckUpdateTask.convertStreamToString(inputStream);
		        inputStream.close();
		        
		        /* Store it in JSON cache */
		        VersionCache.setVersionInfo(CoreApp.getInstance(), versionInfo);
		        
		        /* Create JSON */
		        json = new JSONArray(versionInfo);
		
	            /* Check whether this new update is better */
		        newestVersionCode = CheckUpdateTask.findLatestVersion(json, CoreApp.getInstance().getAppVersionNumber());
	            if(User.getInstance().getLatestVersionUpdate() < newestVersionCode)
	            	User.getInstance().setLatestVersionUpdate(newestVersionCode);
            }
        
        } catch (Exception e) {
        	CoreApp.printStackTrace(e);
        }
	}
}
