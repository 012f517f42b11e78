/*
 * Key strings and default values for stored user preferences, covering account and login data,
 * linked service credentials, one-time intro flags, list and feed positions, memo tracking,
 * install details, and display and download settings. Only constants are declared here; code
 * elsewhere reads and writes the stored values under these keys.
 */
package com.garraren.core.orm;

public class UserPrefs {
    
    /**
     * The string values are the stored keys, so changing one makes values saved under the old key
     * unreachable.
     */
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String TOKEN = "authtoken";
    public static final String UUID = "authuuid";
    public static final String C2DM_REGISTRATION_ID = "c2dmRegistrationId";
    public static final String ENQUEUE_EMAIL = "enqueueEmail";
    public static final String ENQUEUE_KEY = "authenqueue";
    /**
     * Together with LATEST_MEMO and MEMO_LAST_SEEN_AT, these keys hold progress markers for
     * syncing and for memos.
     */
    public static final String LAST_SYNC_ID = "lastSyncId";
    
    public static final String TWITTER_OAUTH_TOKEN = "twitterOauthToken";
    public static final String TWITTER_SCREEN_NAME = "twitterScreenName";
    public static final String TWITTER_OAUTH_SECRET = "twitterOauthSecret";
    
    public static final String FACEBOOK_ACCESS_TOKEN = "facebookAccessToken";
    public static final String FACEBOOK_DISPLAY_NAME = "facebookDisplayName";
    public final static String FACEBOOK_ID = "facebookId";
    public static final String FACEBOOK_AUTH_PUBLISH_STREAM = "facebookAuthPublishStream";
    public static final String FACEBOOK_AUTH_OFFLINE_ACCESS = "facebookAuthOfflineAccess";
    
    public static final String DROPBOX_DISPLAY_NAME = "dropboxDisplayName";
    public static final String DROPBOX_OAUTH_SECRET = "dropboxOauthSecret";
    public static final String DROPBOX_OAUTH_TOKEN = "dropboxOauthToken";
    
    public static final String GOOGLE_ACCESS_TOKEN = "googleAccessToken";
    public static final String GOOGLE_DISPLAY_NAME = "googleDisplayName";
    
    /**
     * These flags record whether each intro screen is still due to be shown.
     */
    public static final String SHOULD_SEE_INTRO = "shouldSeeIntro";
    public static final String SHOULD_SEE_HOME_INTRO = "shouldSeeHomeIntro";
    public static final String SHOULD_SEE_PROFILE_INTRO = "shouldSeeProfileIntro";
    public static final String SHOULD_SEE_FEED_INTRO = "shouldSeeFeedIntro";
    
    /**
     * Whether the user should see the share promo.
     */
    public static final String SHOULD_SEE_SHARE_PROMO = "shouldSeeSharePromo";
    
    /**
     * Saved scroll and selection state, so a list can be restored where the user left it.
     */
    public static final String LAST_FEED_POSITION = "lastFeedPosition";
    public static final String LAST_LIST_POSITION = "lastListPosition";
    public static final String LAST_LIST_SELECTION = "lastListSelection";
    public static final String MEMO_LAST_SEEN_AT = "memoLastSeenAt";
    public static final String LATEST_MEMO = "latestMemo";
    
    public static final String LATEST_VERSION_UPDATE = "latestVersionUpdate";
    
    public static final String LATEST_RECORDING_ON_INSTALL = "latestRecordingOnInstall";
    public static final String NUM_RECS_ON_INSTALL = "numRecsOnInstall";
    public static final String AUTOEXPIRE_ON_INSTALL = "autoexpireOnInstall";
    public static final String INSTALLED_EXTENSION = "installedExtension";
    
    public static final String CONTACTS_REFRESHED_AT = "contactsLastRefreshedAt";
    
    public static final String IN_LOGOUT = "in_logout";

    /**
     * Six layout size choices, with value 1 as the default, stored under LAYOUT_SIZE_PREFERENCE.
     */
    public static final int NUM_LAYOUT_SIZE_PREFERENCES = 6;
    public static final int DEFAULT_LAYOUT_SIZE_PREFERENCE = 1;
    public static final String LAYOUT_SIZE_PREFERENCE = "layoutSizePreference";
    
    /**
     * The two colour values stored under LAYOUT_COLOR_PREFERENCE.
     */
    public static final int LAYOUT_COLOR_LIGHT = 0;
    public static final int LAYOUT_COLOR_DARK = 1;
    public static final String LAYOUT_COLOR_PREFERENCE = "layoutColorPreference";
    
    public static final String AUTODOWNLOAD_OVER_WIFI = "autodownloadOverWifi";
    public static final String AUTODOWNLOAD_OVER_DATA = "autodownloadOverData";
    /**
     * By default downloads run automatically on Wi-Fi and not on mobile data.
     */
    public static final boolean DEFAULT_AUTODOWNLOAD_OVER_WIFI = true;
    public static final boolean DEFAULT_AUTODOWNLOAD_OVER_DATA = false;
    
    /**
     * A fraction, 0.50 meaning half of the storage; CACHE_SIZE_MB is the key for a size in
     * megabytes.
     */
    public static final float DEFAULT_CACHE_STORAGE_PCT = 0.50f;  // 50%
    public static final String CACHE_SIZE_MB = "cacheSizeMB";
}
