/*
 * Keeps the signed-in account's state and local settings in the app's default SharedPreferences
 * through one shared instance, with a getter and setter pair per key and each setter committing at
 * once. storeAuth is the main way data comes in: it copies fields from a server JSON response into
 * the preferences, then sets or clears each linked service's credentials. Setting or clearing
 * Facebook or Google credentials also touches the stored contacts of that type, either queuing a
 * contact refresh or deleting them. Every other member reads one stored value, falling back to a
 * fixed default, or derives a flag from several stored values.
 */
package com.garraren.core.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garraren.core.CoreApp;
import com.garraren.core.orm.ContactORM;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.orm.UserPrefs;
import com.garraren.core.service.TaskService;
import com.garraren.core.task.APIRefreshContactsTask;
import com.garraren.core.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Created when the class loads, and the constructor calls CoreApp.getInstance(), so the
	 * application object must exist before any code touches User.
	 */
	private static User sUser = new User();
	
	/**
	 * 4 * 60 * 60 * 1000 = 14,400,000 ms, the gap shouldRefreshContacts must exceed.
	 */
	private final long MIN_CONTACT_REFRESH_RATE = 4 * 60 * 60 * 1000; // 4 hours in millis
	
	private final int mMinBatteryRequired = 10;
	
	/**
	 * Sentinel returned by the account getters when their key is absent; the hasValid* checks
	 * compare against it, so writing this value back counts as signed out.
	 */
	public static final String NO_AUTH = "";
	/**
	 * Default for getLastSyncId when no sync id has been stored yet.
	 */
	public static final int NO_SYNC_EVENTS_CONSUMED = -1;
	public static final int LIST_SIZE_UNKNOWN = -1;
	
	private final SharedPreferences mPreferences;
	
	private static final String TAG = "Spool" + User.class.getSimpleName();
	
	public static User getInstance() {
		return sUser;
	}
	
	public static enum ServiceType {
		NONE, FACEBOOK, TWITTER, DROPBOX, GOOGLE
	}
	
	/**
	 * The preferences object is fetched once here and kept for the life of the process; every
	 * accessor below reads and writes through it.
	 */
	private User() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(CoreApp.getInstance());
	}
	
	/**
	 * commit() writes to storage synchronously, so the flag is persisted before this returns.
	 */
	public void setInLogout( boolean inLogout ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("in_logout", inLogout);
		ed.commit();
	}
	
	public boolean isInLogout() {
		return mPreferences.getBoolean("in_logout", false);
	}
	
	/**
	 * Both the token and the enqueue key must be non-empty; a response that stores only one leaves
	 * the user unauthenticated.
	 */
	public boolean isAuthenticated() {
		return hasValidToken() && hasValidEnqueueKey();
	}
	
	public String getUuid() {
		return mPreferences.getString("authuuid", NO_AUTH);
	}
	
	public String getEmail() {
		return mPreferences.getString("email", NO_AUTH);
	}
	
	public String getName() {
		return mPreferences.getString("name", "");
	}
	
	public boolean hasInstalledBrowserExtension() {
		return mPreferences.getBoolean("installedExtension", false);
	}
	
	public String getToken() {
		return mPreferences.getString("authtoken", NO_AUTH);
	}
	
	public boolean hasValidToken() {
		return !getToken().equals(NO_AUTH);
	}
	
	public String getEnqueueKey() {
		return mPreferences.getString("authenqueue", NO_AUTH);
	}
	
	public boolean hasValidEnqueueKey() {
		return !getEnqueueKey().equals(NO_AUTH);
	}
	
	public String getEnqueueEmail() {
		return mPreferences.getString("enqueueEmail", NO_AUTH);
	}
	
	public boolean hasValidEnqueueEmail() {
		return !getEnqueueEmail().equals(NO_AUTH);
	}
	
	/**
	 * Returns NO_SYNC_EVENTS_CONSUMED until setLastSyncId has been called at least once.
	 */
	public int getLastSyncId() {
		return mPreferences.getInt("lastSyncId", NO_SYNC_EVENTS_CONSUMED);
	}
	
	public void setLastSyncId( int lastSync ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("lastSyncId", lastSync);
		ed.commit();
	}
	
	public long getLatestMemoUuid() {
		return mPreferences.getLong("latestMemo", 0);
	}
	
	public void setLatestMemoUuid( long uuid ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putLong("latestMemo", uuid);
		ed.commit();
	}
	
	public long getMemoLastSeenAt() {
		return mPreferences.getLong("memoLastSeenAt", 0);
	}
	
	public void setMemoLastSeenAt( long lastSeenAt ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putLong("memoLastSeenAt", lastSeenAt);
		ed.commit();
	}
	
	/**
	 * Written by storeAuth from the response's rec_count field; 0 if the server never sent it.
	 */
	public int getNumRecordingsOnInstall() {
		return mPreferences.getInt("numRecsOnInstall", 0);
	}
	
	public void setAutoexpireOnInstall( boolean autoexpire ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("autoexpireOnInstall", autoexpire);
		ed.commit();
	}
	
	public boolean shouldAutoexpireOnInstall() {
		return mPreferences.getBoolean("autoexpireOnInstall", false);
	}
	
	public void setLatestRecordingOnInstall( long latestRecordingOnInstall ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putLong("latestRecordingOnInstall", latestRecordingOnInstall);
		ed.commit();
	}
	
	public long getLatestRecordingOnInstall() {
		return mPreferences.getLong("latestRecordingOnInstall", 0);
	}
	
	/**
	 * The enum is stored by ordinal, so reordering or removing CollectionType constants changes
	 * what saved values mean.
	 */
	public RecordingORM.CollectionType getLastListSelection() {
		RecordingORM.CollectionType result = RecordingORM.CollectionType.MY_SPOOLS;
		
		int storedOrdinal = mPreferences.getInt("lastListSelection", 
				RecordingORM.CollectionType.MY_SPOOLS.ordinal());
		
		// An ordinal at or past the end falls back to MY_SPOOLS; for example, with three
		// constants, a stored 5 yields MY_SPOOLS rather than an index error.
		if (storedOrdinal < RecordingORM.CollectionType.values().length) {
			result = RecordingORM.CollectionType.values()[storedOrdinal];
		}
		
		return result;
	}
	
	public void setLastListSelection( RecordingORM.CollectionType which ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("lastListSelection", which.ordinal());
		ed.commit();
	}
	
	public int getLastListPosition() {
		return mPreferences.getInt("lastListPosition", 0);
	}
	
	public void setLastListPosition( int position ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("lastListPosition", position);
		ed.commit();
	}
	
	public int getLastFeedPosition() {
		return mPreferences.getInt("lastFeedPosition", 0);
	}
	
	public void setLastFeedPosition( int position ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("lastFeedPosition", position);
		ed.commit();
	}
	
	/**
	 * Defaults to the installed app's version number, so with nothing stored the newest known
	 * version equals the current one.
	 */
	public int getLatestVersionUpdate() {
		return mPreferences.getInt("latestVersionUpdate", CoreApp.getInstance().getAppVersionNumber());
	}
	
	public void setLatestVersionUpdate( int version ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("latestVersionUpdate", version);
		ed.commit();
	}
	
	/**
	 * Strictly greater than four hours: refreshed at T, this is false at T+3h (10,800,000 ms) and
	 * at exactly T+4h, and true at T+5h. With no stored time the default 0 makes the gap the whole
	 * current epoch time, so it returns true.
	 */
	public boolean shouldRefreshContacts() {
		return System.currentTimeMillis() - getContactsRefreshedAt() > MIN_CONTACT_REFRESH_RATE;
	}
	
	public long getContactsRefreshedAt() {
		return mPreferences.getLong("contactsLastRefreshedAt", 0);
	}
	
	public void setContactsRefreshedAt( long time ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putLong("contactsLastRefreshedAt", time);
		ed.commit();
	}
	
	public int getLayoutSizePreference() {
		return mPreferences.getInt("layoutSizePreference", UserPrefs.DEFAULT_LAYOUT_SIZE_PREFERENCE);
	}
	
	public void setLayoutSizePreference( int setting ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("layoutSizePreference", setting);
		ed.commit();
	}
	
	public int getLayoutColorPreference() {
		return mPreferences.getInt("layoutColorPreference", UserPrefs.LAYOUT_COLOR_LIGHT);
	}
	
	public void setLayoutColorPreference( int setting ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("layoutColorPreference", setting);
		ed.commit();
	}
	
	/**
	 * A constant with no stored preference behind it; there is no setter.
	 */
	public int getMinBatteryRequired() {
		return mMinBatteryRequired;
	}
	
	public void setC2DMRegistrationId( String c2dmId ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putString("c2dmRegistrationId", c2dmId);
		ed.commit();
	}
	
	public String getC2DMRegistrationId() {
		return mPreferences.getString( "c2dmRegistrationId", "" );
	}
	
	/**
	 * Uses the MB setting, including its storage-based default, and converts it with
	 * Utils.Memory.MBToBytes.
	 */
	public long getCacheSizeBytes() {
		int cacheSizeMB = getCacheSizeMB();
		return Utils.Memory.MBToBytes(cacheSizeMB);
	}
	
	public int getCacheSizeMB() {
		// defaults to half of the external storage
		return mPreferences.getInt("cacheSizeMB", (int) (Utils.Memory.getTotalExternalMemorySizeMB() * UserPrefs.DEFAULT_CACHE_STORAGE_PCT));
	}
	
	public void setCacheSizeMB( int cacheSizeMB ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putInt("cacheSizeMB", cacheSizeMB);
		ed.commit();
	}
	
	/**
	 * Wi-Fi downloads default to on and mobile data to off, so canAutodownload is true on a fresh
	 * install.
	 */
	public boolean canAutodownloadOverWifi() {
		return mPreferences.getBoolean("autodownloadOverWifi", true);
	}
	
	public void setCanAutodownloadOverWifi( boolean canAutodownload ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("autodownloadOverWifi", canAutodownload);
		ed.commit();
	}
	
	public boolean canAutodownloadOverData() {
		return mPreferences.getBoolean("autodownloadOverData", false);
	}
	
	public void setCanAutodownloadOverData( boolean canAutodownload ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("autodownloadOverData", canAutodownload);
		ed.commit();
	}
	
	public boolean canAutodownload() {
		return canAutodownloadOverWifi() || canAutodownloadOverData();
	}
	
	/**
	 * Only keys present in the response overwrite stored values; absent keys keep what was stored
	 * before. The fields in this first block are written in one commit.
	 */
	public void storeAuth( JSONObject result ) throws JSONException {
		SharedPreferences.Editor ed = mPreferences.edit();
		if (result.has("token")) {
			ed.putString("authtoken", result.getString("token"));
		}
		if (result.has("uuid")) {
			ed.putString("authuuid", result.getString("uuid"));
		}
		if (result.has("email")) {
			ed.putString("email", result.getString("email"));
		}
		if (result.has("enqueue_key")) {
			ed.putString("authenqueue", result.getString("enqueue_key"));
		}
		if (result.has("name")) {
			ed.putString("name", result.getString("name"));
		}
		if (result.has("enqueue_email")) {
			ed.putString("enqueueEmail", result.getString("enqueue_email"));
		} 
		// Only the ext entry of tp_categories is read; other categories are ignored.
		if (result.has("tp_categories")) {
			JSONObject tp_categories = result.getJSONObject("tp_categories");
			if (tp_categories.has("ext")) {
				ed.putBoolean("installedExtension", tp_categories.getBoolean("ext"));
			}
		}
		if (result.has("rec_count")) {
			ed.putInt("numRecsOnInstall", result.getInt("rec_count"));
		}
		// Committed before versions and service auth are handled, so an exception thrown further
		// down still leaves these fields saved.
		ed.commit();
		
		if (result.has("versions")) {
			JSONObject versionsObj = result.getJSONObject("versions");
			if (versionsObj.has("android")) {
				// Integer.valueOf throws NumberFormatException on a non-numeric string, after the
				// first block is already committed.
				int latestVersion = Integer.valueOf(versionsObj.getString("android"));
				setLatestVersionUpdate(latestVersion);
			}
		}
		
		// Each service flag works the same way: false clears that service's stored credentials,
		// true requires the matching token fields, and getString throws JSONException if one is
		// missing. A service absent from the response keeps its current credentials.
		if (result.has("facebook")) {
			if (!result.getBoolean("facebook")) {
				clearFacebookAuth();
			} else {
				String fbAuthToken = result.getString("facebook_access_token");
				String fbDisplayName = result.getString("facebook_display_name");
				String fbId = result.getString("facebook_id");
				boolean offlineAccess = false;
				boolean publishStream = false;
				// Only the presence of each permission key counts, not its value; with no
				// permissions object both flags stay false, and hasFacebookAuth then reports false
				// even though a token is stored.
				if (result.has("facebook_permissions")) {
					JSONObject perms = result.getJSONObject("facebook_permissions");
					offlineAccess = perms.has("offline_access");
					publishStream = perms.has("publish_stream");
				}
				setFacebookAuth(fbAuthToken, fbId, fbDisplayName, 
						offlineAccess, 
						publishStream);
			}
		}
		
		if (result.has("google")) {
			if (!result.getBoolean("google")) {
				clearGoogleAuth();
			} else {
				String gAuthToken = result.getString("google_access_token");
				String gDisplayName = result.getString("google_display_name");
				setGoogleAuth(gAuthToken, gDisplayName);
			}
		}
		
		if (result.has("twitter")) {
			if (!result.getBoolean("twitter")) {
				clearTwitterAuth();
			} else {
				String oauthToken = result.getString("twitter_oauth_token");
				String oauthSecret = result.getString("twitter_oauth_token_secret");
				String screenName = result.getString("twitter_screen_name");
				setTwitterAuth(oauthToken, oauthSecret, screenName);
			}
		}
		
		if (result.has("dropbox")) {
			if (!result.getBoolean("dropbox")) {
				clearDropboxAuth();
			} else {
				String oauthToken = result.getString("dropbox_oauth_token");
				String oauthSecret = result.getString("dropbox_oauth_token_secret");
				String displayName = result.getString("dropbox_display_name");
				setDropboxAuth(oauthToken, oauthSecret, displayName);
			}
		}
	}
	
	/**
	 * Clears every key in the default preferences, not only the auth fields, so intro flags, cache
	 * size, download settings and in_logout return to their defaults too. Stored contacts are not
	 * deleted here.
	 */
	public void clearAuth() {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.clear();
		ed.commit();
	}
	
	/**
	 * NONE reaches the default branch and returns false; clearServiceAuth treats NONE as doing
	 * nothing.
	 */
	public boolean hasServiceAuth( ServiceType service ) {
		boolean hasAuth = false;
		switch (service) {
		case FACEBOOK:
			hasAuth = hasFacebookAuth();
			break;
		case TWITTER:
			hasAuth = hasTwitterAuth();
			break;
		case DROPBOX:
			hasAuth = hasDropboxAuth();
			break;
		case GOOGLE:
			hasAuth = hasGoogleAuth();
			break;
		default:
			break;
		}
		return hasAuth;
	}
	
	public void clearServiceAuth( ServiceType service ) {
		switch (service) {
		case FACEBOOK:
			clearFacebookAuth();
			break;
		case TWITTER:
			clearTwitterAuth();
			break;
		case DROPBOX:
			clearDropboxAuth();
			break;
		case GOOGLE:
			clearGoogleAuth();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Removes the Facebook keys first, then deletes Facebook-type contacts from ContactORM, so no
	 * contacts of that type remain once the service is unlinked.
	 */
	public void clearFacebookAuth() {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.remove("facebookAccessToken");
		ed.remove("facebookId");
		ed.remove("facebookDisplayName");
		ed.remove("facebookAuthOfflineAccess");
		ed.remove("facebookAuthPublishStream");
		ed.commit();
		ContactORM.getInstance().deleteContactsOfType(Contact.ContactType.FB);
	}
	
	/**
	 * Credentials are committed before the contact check so the queued refresh task can find the
	 * token when it runs.
	 */
	public void setFacebookAuth( String token, String id, String displayName, 
			boolean hasOfflineAccess, boolean hasPublishStream ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putString("facebookAccessToken", token);
		ed.putString("facebookId", id);
		ed.putString("facebookDisplayName", displayName);
		ed.putBoolean("facebookAuthOfflineAccess", hasOfflineAccess);
		ed.putBoolean("facebookAuthPublishStream", hasPublishStream);
		ed.commit();
		// A refresh is queued only when no Facebook contacts are stored yet; re-linking with
		// contacts already present starts no new fetch.
		if (!ContactORM.getInstance().hasContactsOfType(Contact.ContactType.FB)) {
			APIRefreshContactsTask refreshFacebookTask = new APIRefreshContactsTask(true, Contact.ContactType.FB, null);
			TaskService.getInstance().addTask(refreshFacebookTask);
		}
	}
	
	public boolean hasFacebookAuth() {
		// Needs a non-empty token and both the offline_access and publish_stream flags set by
		// storeAuth.
		return !getFacebookToken().equals("")  && hasFacebookAuthOfflineAccess() && hasFacebookAuthPublishStream();
	}
	
	public String getFacebookToken() {
		return mPreferences.getString("facebookAccessToken", "");
	}
	
	public String getFacebookId() {
		return mPreferences.getString("facebookId", "");
	}
	
	public String getFacebookDisplayName() {
		return mPreferences.getString("facebookDisplayName", "");
	}
	
	public boolean hasFacebookAuthOfflineAccess() {
		return mPreferences.getBoolean("facebookAuthOfflineAccess", false);
	}
	
	public boolean hasFacebookAuthPublishStream() {
		return mPreferences.getBoolean("facebookAuthPublishStream", false);
	}
	
	/**
	 * Same order as clearFacebookAuth: the keys are removed first, then Google-type contacts are
	 * deleted.
	 */
	public void clearGoogleAuth() {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.remove("googleAccessToken");
		ed.remove("googleDisplayName");
		ed.commit();
		ContactORM.getInstance().deleteContactsOfType(Contact.ContactType.GO);
	}
	
	/**
	 * As with Facebook, a contact refresh is queued only if no Google contacts are stored yet.
	 */
	public void setGoogleAuth( String token, String displayName ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putString("googleAccessToken", token);
		ed.putString("googleDisplayName", displayName);
		ed.commit();
		if (!ContactORM.getInstance().hasContactsOfType(Contact.ContactType.GO)) {
			APIRefreshContactsTask refreshGoogleTask = new APIRefreshContactsTask(true, Contact.ContactType.GO, null);
			TaskService.getInstance().addTask(refreshGoogleTask);
		}
	}
	
	/**
	 * Only the token is checked; the display name may be empty.
	 */
	public boolean hasGoogleAuth() {
		return !getGoogleToken().equals("");
	}
	
	public String getGoogleToken() {
		return mPreferences.getString("googleAccessToken", "");
	}
	
	public String getGoogleDisplayName() {
		return mPreferences.getString("googleDisplayName", "");
	}
	
	/**
	 * Unlike Facebook and Google, unlinking Twitter deletes no contacts and linking it queues no
	 * task.
	 */
	public void clearTwitterAuth() {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.remove("twitterOauthToken");
		ed.remove("twitterOauthSecret");
		ed.remove("twitterScreenName");
		ed.commit();
	}
	
	public void setTwitterAuth( String token, String secret, String screenName ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putString("twitterOauthToken", token);
		ed.putString("twitterOauthSecret", secret);
		ed.putString("twitterScreenName", screenName);
		ed.commit();
	}
	
	/**
	 * Both the token and the secret must be non-empty; the screen name is not checked.
	 */
	public boolean hasTwitterAuth() {
		return !getTwitterToken().equals("") && !getTwitterSecret().equals("");
	}
	
	public String getTwitterToken() {
		return mPreferences.getString("twitterOauthToken", "");
	}
	
	public String getTwitterSecret() {
		return mPreferences.getString("twitterOauthSecret", "");
	}
	
	public String getTwitterScreenName() {
		return mPreferences.getString("twitterScreenName", "");
	}
	
	/**
	 * Removes only the three Dropbox keys; stored contacts are not touched.
	 */
	public void clearDropboxAuth() {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.remove("dropboxOauthToken");
		ed.remove("dropboxOauthSecret");
		ed.remove("dropboxDisplayName");
		ed.commit();
	}
	
	public void setDropboxAuth( String token, String secret, String displayName ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putString("dropboxOauthToken", token);
		ed.putString("dropboxOauthSecret", secret);
		ed.putString("dropboxDisplayName", displayName);
		ed.commit();
	}
	
	/**
	 * Like Twitter, Dropbox counts as linked only when both the token and the secret are
	 * non-empty.
	 */
	public boolean hasDropboxAuth() {
		return !getDropboxToken().equals("") && !getDropboxSecret().equals("");
	}
	
	public String getDropboxToken() {
		return mPreferences.getString("dropboxOauthToken", "");
	}
	
	public String getDropboxSecret() {
		return mPreferences.getString("dropboxOauthSecret", "");
	}
	
	public String getDropboxDisplayName() {
		return mPreferences.getString("dropboxDisplayName", "");
	}

	/**
	 * The intro flags all default to true, so each intro shows until its setter stores false;
	 * clearAuth brings them back to true.
	 */
	public boolean shouldSeeIntro() {
		return mPreferences.getBoolean("shouldSeeIntro", true);
	}
	
	public void setShouldSeeIntro( boolean shouldSeeIntro ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("shouldSeeIntro", shouldSeeIntro);
		ed.commit();
	}
	
	public boolean shouldSeeSharePromo() {
		return mPreferences.getBoolean("shouldSeeSharePromo", true);
	}
	
	public void setShouldSeeSharePromo( boolean shouldSeeSharePromo ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("shouldSeeSharePromo", shouldSeeSharePromo);
		ed.commit();
	}
	
	public boolean shouldSeeFeedIntro() {
		return mPreferences.getBoolean("shouldSeeFeedIntro", true);
	}
	
	public void setShouldSeeFeedIntro( boolean shouldSeeFeedIntro ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("shouldSeeFeedIntro", shouldSeeFeedIntro);
		ed.commit();
	}
	
	public boolean shouldSeeHomeIntro() {
		return mPreferences.getBoolean("shouldSeeHomeIntro", true);
	}
	
	public void setShouldSeeHomeIntro( boolean shouldSeeHomeIntro ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("shouldSeeHomeIntro", shouldSeeHomeIntro);
		ed.commit();
	}
	
	public boolean shouldSeeProfileIntro() {
		return mPreferences.getBoolean("shouldSeeProfileIntro", true);
	}
	
	public void setShouldSeeProfileIntro( boolean shouldSeeProfileIntro ) {
		SharedPreferences.Editor ed = mPreferences.edit();
		ed.putBoolean("shouldSeeProfileIntro", shouldSeeProfileIntro);
		ed.commit();
	}
}
