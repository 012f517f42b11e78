/*
 * Wraps one recording's server JSON together with state that only this device holds: database
 * version, view progress, cache status and downloaded byte count. Both constructors pass the JSON
 * through loadFromJSON, which builds the content map keyed by content id and tallies text length,
 * image count, video duration, total length and the preview location. checkCacheStatus recomputes
 * the byte totals from succeeded contents and derives the cache status from the DownloadManager
 * queue; setCacheStatus, checkLocalCopy and deleteLocalCopy all end by running it. Most getters
 * read a key from mData and fall back to a default when the key is absent or unreadable, and the
 * static Cursor helpers read single database columns.
 */
package com.garraren.core.model;

import android.database.Cursor;

import com.garraren.core.CoreApp;
import com.garraren.core.collection.RecordingExpirationList;
import com.garraren.core.collection.TupleInt;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.download.DownloadRequest.RequestType;
import com.garraren.core.model.RecordingContent.ContentRecordingStatus;
import com.garraren.core.model.RecordingContent.ContentType;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.SystemRequestHandler;
import com.garraren.core.util.SystemRequestHandler.RequestResponse;
import com.garraren.core.util.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Recording {
	// Recording properties
	final public static int NOT_IN_DB = -1;
	final public static long NEVER = 0;
	final private static String TAG = "Spool"+Recording.class.getSimpleName();
	
	// Data
	private JSONObject mData;

	// Recording content
	private ConcurrentHashMap<String, RecordingContent> mContentMap;
	/**
	 * Remote location of the content whose id matches getPreviewId; stays NO_PREVIEW if no such
	 * preview content was loaded.
	 */
	private String mPreviewLocation = NO_PREVIEW;
	/**
	 * Sum of the lengths of all TEXT contents, filled by loadContentsFromJSON.
	 */
	private long mTextLength;
	private int mNumImages;
	private long mVideoDuration;

	// Cache status
	private int mDbVersion;
	/**
	 * Recomputed by checkCacheStatus, so a value set here can be replaced when the download queue
	 * or byte totals say otherwise.
	 */
	private CacheStatus mCacheStatus;
	/**
	 * loadContentsFromJSON counts every loaded content here, while checkCacheStatus counts only
	 * SUCCEEDED ones, so the value depends on which of them ran last.
	 */
	private long mTotalContentLength;
	private long mTotalDownloadedLength;
	private int mViewProgress;
	
	// Spool attributes
	final public static String DATA_UUID = "uuid";
	final public static String DATA_SYNC_ID = "sync_id";
	final public static String DATA_ORIGIN = "origin";
	final public static String DATA_USER = "user";
	final public static String DATA_SPOOL_ID = "spool_id";
	final public static String DATA_NAME = "name";
	final public static String DATA_AVATAR = "avatar";
	final public static String DATA_RESPOOLED_FROM = "r_from";
	final public static String DATA_RESPOOLED_VIA = "r_via";
	final public static String DATA_SPOOLED_FROM_FEED = "spooled_from_feed";
	final public static String DATA_VISIBILITY = "visibility";
	final public static String DATA_NOTE = "note";
	final public static String DATA_THANKED_AT = "thanked_at";
	final public static String DATA_CREATED_AT = "created_at";
	final public static String DATA_DESTROYED_AT = "destroyed_at";
	final public static String DATA_ARCHIVED_AT = "archived_at";
	final public static String DATA_FAVORITED_AT = "favorited_at";
	final public static String DATA_PREVIEW_ID = "preview";
	final public static String DATA_SOURCE_DOMAIN = "source";
	final public static String DATA_PAGE_TITLE = "page_title";
	final public static String DATA_SOURCE_URL = "url";
	final public static String DATA_READ_AT = "read_at";
	final public static String DATA_RECORDING_STATUS = "status";
	final public static String NO_UUID = "";
	final public static String NO_TITLE = "";
	final public static String NO_PREVIEW = "";
	final public static String ORIGIN_UNKNOWN = "";
	final public static String SELF_ATTRIBUTION = "";
	final public static String VISIBILITY_PUBLIC = "public";
	final public static String VISIBILITY_PRIVATE = "private";
	final public static String NO_NOTE = "";
	final public static String NO_SOURCE = "";
	
	public static enum RecordingStatus { // Stored in DB by ordinal, do not re-order
		UNKNOWN,
		QUEUED,
		RECORDING,
		FAILED,
		ABANDONED,
		COMPLETE
	}
	
	/**
	 * FAILED, ABANDONED and COMPLETE count as finished; UNKNOWN, QUEUED, RECORDING and null do
	 * not.
	 */
	public static boolean hasRecordingFinished(RecordingStatus rs) {
		return (		rs == RecordingStatus.FAILED
				||		rs == RecordingStatus.ABANDONED
				||		rs == RecordingStatus.COMPLETE );  
	}

	public static enum CacheStatus { // Stored in DB by ordinal, do not re-order
		NOT_CACHED,
		QUEUED,
		CACHING,
		CACHED,
		EXPIRED // Local copy was removed or silently skipped
	}
	
	// Constructor for loading from DB
	public Recording(Cursor c) {
		// The cursor must hold the db_version, view_progress, cache_status,
		// total_downloaded_length and data columns; a cache_status ordinal outside CacheStatus
		// throws from the array lookup. The cache status is taken as stored and not rechecked
		// here.
		mDbVersion = getDbVersion(c);
		mViewProgress = getViewProgress(c);
		mCacheStatus = getCacheStatus(c);
		mTotalDownloadedLength = getTotalDownloadedLength(c);
		
		loadFromJSON(getData(c));
	}
	
	// Constructor for cases where we loaded from the server
	public Recording(JSONObject data) {
		// Not stored yet, so local progress and cache state start empty.
		mDbVersion = NOT_IN_DB;
		mViewProgress = 0;
		mCacheStatus = CacheStatus.NOT_CACHED;
		mTotalDownloadedLength = 0;
		
		loadFromJSON(data);
		
		// Recordings created up to the latest one known at install are
		// silently expired when the user has auto-expire on install set.
		User user = User.getInstance();
		if (	user.shouldAutoexpireOnInstall() &&
				getCreatedAt() <= user.getLatestRecordingOnInstall()) {
			// setCacheStatus also runs checkCacheStatus, which overrides EXPIRED with CACHING,
			// QUEUED or CACHED when the queue or byte totals call for it; with no succeeded
			// content both totals are 0, so the result is CACHED.
			setCacheStatus(CacheStatus.EXPIRED);
		}
	}
	
	// Private function for loading data and contents
	private void loadFromJSON(JSONObject data) {
		try {
			// mData must be set before the contents load, because the PREVIEW case reads
			// getPreviewId from it.
			mData = data;
			
			// Load recording contents!
			if (mData.has("content")) {
				mContentMap = loadContentsFromJSON(mData.getJSONObject("content"));	
			} else {
				// A recording with no "content" object gets an empty map, and its tallies keep
				// their previous values (zero for a new object).
				mContentMap = new ConcurrentHashMap<String, RecordingContent>();
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	// Load all of the recording's contents
	private ConcurrentHashMap<String, RecordingContent> loadContentsFromJSON(JSONObject contentHash) {
		ConcurrentHashMap<String, RecordingContent> contentMap = new ConcurrentHashMap<String, RecordingContent>();
		// Tallies are reset first so a reload does not add to the totals of an earlier load.
		mTextLength = 0;
		mNumImages = 0;
		mVideoDuration = 0;
		mTotalContentLength = 0;
		mPreviewLocation = NO_PREVIEW;
		
		try {
			Iterator<String> contents = contentHash.keys();
			while (contents.hasNext()) {
				String contentId = contents.next();
				JSONObject contentData = (JSONObject)contentHash.get(contentId);
				// A null from loadContent is skipped and adds nothing to the tallies.
				RecordingContent rc = RecordingContent.loadContent(this, contentId, contentData);
				
				if (rc != null) {
					contentMap.put(rc.getId(), rc);
					
					mTotalContentLength += rc.getContentLength();
					
					switch (rc.getType()) {
						case TEXT:
							mTextLength += rc.getContentLength();
							break;
						case VIDEO:
							// The cast relies on loadContent returning a RecordingContentVideo for
							// every VIDEO content.
							RecordingContentVideo video = (RecordingContentVideo)rc;
							mVideoDuration += video.getDuration();
							break;
						case IMAGE:
							mNumImages += 1;
							break;					
						case PREVIEW:
							// Only the preview the recording points to is used
							if (rc.getId().equals(getPreviewId())) {
								// The preview id has its "@" removed by getPreviewId, so it can
								// match a content id written without it.
								mPreviewLocation = rc.getRemoteLocation();
							}	
							break;
						default:
							break;
						
					}	
				}
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return contentMap;
	}

	// Determine if we should pull down this recording
	public RequestResponse requestDownload(	RequestType requestType,
														long cacheUsed,
														RecordingExpirationList expirableContent,
														long bytesLeftToExpireBeforeTimestamp,
														long expirableExtras) {
		// Stays NO_RESPONSE when the cache status rules out a download.
		RequestResponse requestResponse = RequestResponse.NO_RESPONSE;
		
		// Only uncached recordings, or expired ones outside of autodownload, can be downloaded
		if (	mCacheStatus == CacheStatus.NOT_CACHED ||
				(mCacheStatus == CacheStatus.EXPIRED &&
				requestType != RequestType.AUTODOWNLOAD)) { // Calculate if there's room to download
			
			// Only the bytes still missing are requested; with 5000 total and 2000 downloaded,
			// 3000 are needed.
			long bytesNeeded = mTotalContentLength - mTotalDownloadedLength;
			// Bytes that could be freed by expiring content before the given timestamp count
			// toward the space that is available.
			long bytesThatCanExpire = expirableContent.getExpirableBytesBefore(
							bytesLeftToExpireBeforeTimestamp);
						
			requestResponse = SystemRequestHandler.canDownloadRecording(
								bytesNeeded,
								cacheUsed,
								bytesThatCanExpire,
								expirableExtras,
								requestType);
		}
		
		return requestResponse;
	}
	
	// Sync the recording's local copy state with the content on the device
	public void checkLocalCopy() {
		// Only succeeded content with a positive length can have a local file to verify.
		for (RecordingContent rc : mContentMap.values()) {
			if (rc.getRecordingStatus() == ContentRecordingStatus.SUCCEEDED &&
					rc.getContentLength() > 0) {
				rc.checkLocalCopy();
			}
		}
		
		// The totals and status are recomputed after each content has checked its file.
		checkCacheStatus();
	}
	
	public void deleteLocalCopy() {
		// If we're in the process of a download - cancel it!
		DownloadManager.getInstance().cancelDownload(getUuid());
		
		// Delete all content
		for (RecordingContent rc : mContentMap.values()) {
			rc.deleteLocalCopy();
		}
		
		// checkCacheStatus runs after this and keeps EXPIRED unless the recording is still
		// downloading or queued, or its downloaded bytes equal its total.
		setCacheStatus(CacheStatus.EXPIRED);
	}
	
	public void checkCacheStatus() {
		// Check to see how much content we've downloaded
		mTotalContentLength = 0;
		mTotalDownloadedLength = 0;
		for (RecordingContent rc : mContentMap.values()) {
			if (rc.getRecordingStatus() == ContentRecordingStatus.SUCCEEDED) {
				mTotalContentLength += rc.getContentLength();
				mTotalDownloadedLength += rc.getDownloadedLength();
			}
		}
		
		// The download queue takes precedence over the byte counts: a downloading or queued
		// recording is CACHING or QUEUED whatever its totals.
		if (DownloadManager.getInstance().isDownloading(getUuid())) {
			mCacheStatus = CacheStatus.CACHING;
		} else if (DownloadManager.getInstance().isQueued(getUuid())) {
			mCacheStatus = CacheStatus.QUEUED;
		} else if (mTotalDownloadedLength == mTotalContentLength) {
			mCacheStatus = CacheStatus.CACHED;
		} else if (mCacheStatus != CacheStatus.EXPIRED) {
			mCacheStatus = CacheStatus.NOT_CACHED;
		} else {
			mCacheStatus = CacheStatus.EXPIRED;
		}
	}

	// Log sync functions
	public String getUuid() {
		// NO_UUID is returned when the key is absent or not a string.
		String uuid = NO_UUID;
		
		try {
			if (mData.has(DATA_UUID)) {
				uuid = mData.getString(DATA_UUID);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return uuid;
	}
	
	public long getCreatedAt() {
		long createdAt = 0;
		
		// Returns 0 when the key is absent; otherwise the formatted date is converted by
		// Utils.getTimeFromFormattedDate.
		if (mData.has(DATA_CREATED_AT)) {
			createdAt = Utils.getTimeFromFormattedDate(mData, DATA_CREATED_AT);
		}
		
		return createdAt;
	}
	
	public int getDbVersion() {
		return mDbVersion;
	}
	
	public void upgradeToDbVersion(int newVersion) {
		// Only the in-memory version changes; nothing is written to the database here.
		mDbVersion = newVersion;
	}
	
	public int getLogSyncedAt() {
		// Returns -1 when the recording has no sync id.
		int syncedAt = -1;
		
		try {
			if (mData.has(DATA_SYNC_ID)) {
				syncedAt = mData.getInt(DATA_SYNC_ID);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return syncedAt;
	}
	
	public long getDestroyedAt() {
		long timestamp = 0;
		
		if (mData.has(DATA_DESTROYED_AT)) {
			timestamp = Utils.getTimeFromFormattedDate(mData, DATA_DESTROYED_AT);
		}
		
		return timestamp;
	}

	public long getArchivedAt() {
		long timestamp = 0;
		
		if (mData.has(DATA_ARCHIVED_AT)) {
			timestamp = Utils.getTimeFromFormattedDate(mData, DATA_ARCHIVED_AT);
		}
		
		return timestamp;
	}
	
	public void setArchivedAt(long timestamp) {
		try {
			// The time is stored as a formatted date string, in the same form the getters parse
			// back.
			mData.put(DATA_ARCHIVED_AT, Utils.getFormattedDateFromTime(timestamp));
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	public boolean isSpooledFromFeed() {
		boolean spooledFromFeed = false;
		try {
			// True only when the key is present and holds true; a missing key gives false.
			if (	mData.has(DATA_SPOOLED_FROM_FEED) &&
					mData.getBoolean(DATA_SPOOLED_FROM_FEED)) {
				spooledFromFeed = true;
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return spooledFromFeed;
	}
	
	public void setSpooledFromFeed(boolean spooledFromFeed) {
		try {
			mData.put(DATA_SPOOLED_FROM_FEED, spooledFromFeed);
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	public String getVisibility() {
		// A recording with no visibility key is treated as private.
		String visibility = VISIBILITY_PRIVATE;
		
		try {
			if (mData.has(DATA_VISIBILITY)) {
				visibility = mData.getString(DATA_VISIBILITY);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return visibility;
	}
	
	public void setVisibility(String visibility) {
		try {
			mData.put(DATA_VISIBILITY, visibility);
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	public String getNote() {
		String note = NO_NOTE;
		
		try {
			if (mData.has(DATA_NOTE)) {
				note = mData.getString(DATA_NOTE);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return note;
	}
	
	public void setNote(String note) {
		try {
			mData.put(DATA_NOTE, note);
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	public long getThankedAt() {
		long thankedAt = 0;
		
		if (mData.has(DATA_THANKED_AT)) {
			thankedAt = Utils.getTimeFromFormattedDate(mData, DATA_THANKED_AT);
		}
		
		return thankedAt;
	}
	
	public void setThankedAt(long thankedAt) {
		try {
			mData.put(DATA_THANKED_AT, Utils.getFormattedDateFromTime(thankedAt));
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	public CacheStatus getCacheStatus() {
		return mCacheStatus;
	}
	
	public void setCacheStatus(CacheStatus cacheStatus) {
		// The given status is only a starting point, since checkCacheStatus may replace it
		// straight away.
		mCacheStatus = cacheStatus;
		checkCacheStatus();
	}
	
	public RecordingStatus getRecordingStatus() {
		RecordingStatus recordingStatus = RecordingStatus.UNKNOWN;
		try {
			if (mData.has(DATA_RECORDING_STATUS)) {
				// The status string is mapped to the enum by RecordingORM; a missing key gives
				// UNKNOWN.
				recordingStatus = RecordingORM.getInstance().lookupRecordingStatus(
						mData.getString(DATA_RECORDING_STATUS));
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return recordingStatus;
	}
	
	public String getPreviewId() {
		String previewId = NO_PREVIEW;
		
		try {
			if (mData.has(DATA_PREVIEW_ID)) {
				// Any "@" in the stored id is removed so it can be compared with content ids.
				previewId = mData.getString(DATA_PREVIEW_ID).replace("@", "");
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return previewId;
	}
	
	public String getPageTitle() {
		String pageTitle = NO_TITLE;
		
		try {
			if (mData.has(DATA_PAGE_TITLE)) {
				pageTitle = mData.getString(DATA_PAGE_TITLE);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return pageTitle;
	}
	
	public String getSourceDomain() {
		String sourceDomain = NO_SOURCE;
		
		try {
			if (mData.has(DATA_SOURCE_DOMAIN)) {
				sourceDomain = mData.getString(DATA_SOURCE_DOMAIN);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return sourceDomain;
	}
	
	
	public String getSourceUrl() {
		String sourceUrl = NO_SOURCE;
		
		try {
			if (mData.has(DATA_SOURCE_URL)) {
				sourceUrl = mData.getString(DATA_SOURCE_URL);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return sourceUrl;
	}
	
	public String getBaseUrlForContents() {
		String baseUrlForContents = null;
		// Uses the first content with a remote URI in the map's iteration order, which
		// ConcurrentHashMap does not fix; null when no content has one.
		for (RecordingContent rc : mContentMap.values()) {
			URI remoteURI = rc.getRemoteURI();
			if (remoteURI != null) {
				// Keeps only the scheme and host, followed by a single slash; path and port are
				// dropped.
				baseUrlForContents = remoteURI.getScheme() + "://" + remoteURI.getHost() + "/";
				break;
			}
		}
		
		return baseUrlForContents;
	}
	
	public long getLastViewedAt() {
		// NEVER is returned for a recording that has no read time.
		long lastViewedAt = NEVER;
		
		if (mData.has(DATA_READ_AT)) {
			lastViewedAt = Utils.getTimeFromFormattedDate(mData, DATA_READ_AT);
		}
		
		return lastViewedAt;		
	}
	
	public void setLastViewedAt(long lastViewedAt) {
		try {
			mData.put(DATA_READ_AT, Utils.getFormattedDateFromTime(lastViewedAt));
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	// The progress the user has made through this recording
	public int getViewProgress() {
		return mViewProgress;
	}
	
	public void setViewProgress(int viewProgress) {
		// Only held in memory and the database column; it is not written to mData.
		mViewProgress = viewProgress;
	}

	/**
	 * Keeps what only this device knows of the recording (its reading progress and each
	 * content's local state) when the server's copy replaces it.
	 */
	public void keepLocalState(Recording local) {
		// Progress comes from the local copy because the server JSON does not carry it.
		mViewProgress = local.getViewProgress();
		for (RecordingContent content : mContentMap.values()) {
			RecordingContent localContent = local.getContent(content.getId());
			// Contents missing from the local copy keep the state loaded from the server.
			if (localContent != null) {
				content.keepLocalState(localContent);
			}
		}
	}

	public long getTotalContentLength() {
		return mTotalContentLength;
	}
	
	public long getTotalDownloadedLength() {
		return mTotalDownloadedLength;
	}
	
	public TupleInt getLocalCopyStats() {
		// Downloaded length comes first and total second; both are narrowed to int.
		return new TupleInt((int)getTotalDownloadedLength(), (int)getTotalContentLength());
	}

	public long getFavoritedAt() {
		long timestamp = 0;
		
		if (mData.has(DATA_FAVORITED_AT)) {
			timestamp = Utils.getTimeFromFormattedDate(mData, DATA_FAVORITED_AT);
		}
		
		return timestamp;	
	}
	
	public void setFavoritedAt(long timestamp) {
		try {
			mData.put(DATA_FAVORITED_AT, Utils.getFormattedDateFromTime(timestamp));
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
	}
	
	// Recording contents
	public RecordingContent getContent(String contentId) {
		RecordingContent content = null;
		// Returns null when no content has this id.
		if (mContentMap.containsKey(contentId)) {
			content = mContentMap.get(contentId);
		}
		
		return content;
	}
	
	public RecordingContent getText() {
		// Returns the first TEXT content in map order regardless of its recording status, or null
		// when there is none.
		for (RecordingContent rc : mContentMap.values()) {
			if (rc.getType() == ContentType.TEXT) {
				return rc;
			}
		}
		
		return null;
	}
	
	public ArrayList<RecordingContent> getImages() {
		ArrayList<RecordingContent> images = new ArrayList<RecordingContent>();
		for (RecordingContent rc : mContentMap.values()) {
			// Only succeeded images are returned; failed or pending ones are left out.
			if (rc.getRecordingStatus() == ContentRecordingStatus.SUCCEEDED) {
				switch (rc.getType()) {
				case IMAGE:
					images.add(rc);
					break;
				default:
					break;
				}
			}
		}
		
		Collections.sort(images, new Comparator<RecordingContent>() {
            @Override
            public int compare(RecordingContent left, RecordingContent right) {
                // Ids are compared as strings, so "10" sorts before "2".
                return left.getId().compareTo(right.getId());
            }
		});
		
		return images;
	}
	
	public Iterator<RecordingContent> getContentIterator() {
		// The iterator is over the live map's values, so changes to the map can show up while
		// iterating.
		return mContentMap.values().iterator();
	}
	
	public String getPreviewLocation() {
		return mPreviewLocation;
	}

	public URI getPreviewURI() {
		URI previewURI = null;
		
		if (hasRemotePreview()) {
			// Only built when a preview location exists; the location must parse as a URI or
			// URI.create throws.
			previewURI = Utils.removeSecureScheme(URI.create(getPreviewLocation()));
		}
		
		return previewURI;
	}
	
	public boolean hasRemotePreview() {
		// True only when loadContentsFromJSON found a preview content matching the preview id.
		return !getPreviewLocation().equals(NO_PREVIEW);
	}

	public long getTextLength() {
		return mTextLength;
	}

	public int getNumImages() {
		return mNumImages;
	}
	
	public long getVideoDuration() {
		return mVideoDuration;
	}
	
	/* User identity functions */
	public String getOrigin() {
		String origin = ORIGIN_UNKNOWN;
		try {
			if (mData.has(DATA_ORIGIN)) {
				origin = mData.getString(DATA_ORIGIN);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return origin;
	}
	
	public boolean spooledBySelf() {
		// A recording without a user object is attributed to the current user.
		return !mData.has(DATA_USER);
	}
	
	public boolean isRespool() {
		return mData.has(DATA_RESPOOLED_FROM);
	}
	
	public boolean wasRespooledVia() {
		// Needs both keys; a via entry without a from entry gives false.
		return (mData.has(DATA_RESPOOLED_FROM) && mData.has(DATA_RESPOOLED_VIA));
	}
	
	public static enum AttributionType {
		SELF,
		USER,
		RESPOOLED_FROM,
		RESPOOLED_VIA
	}
	
	public String getAttributionName(AttributionType attributionType) {
		return getAttributionValue(attributionType, DATA_NAME);
	}
	
	public boolean hasAttributionAvatarURI(AttributionType attributionType) {
		String avatarLocation = getAttributionValue(attributionType, DATA_AVATAR);
		// SELF_ATTRIBUTION is the value returned when no avatar is found, so equality means there
		// is no avatar to show.
		return !SELF_ATTRIBUTION.equals(avatarLocation);
	}
	
	public URI getAttributionAvatarURI(AttributionType attributionType) {
		URI avatarURI = null;
		String avatarLocation = getAttributionValue(attributionType, DATA_AVATAR);
		if (!SELF_ATTRIBUTION.equals(avatarLocation)) {
			avatarURI = Utils.removeSecureScheme(URI.create(avatarLocation));
		}
		
		return avatarURI;
		
	}
	
	public String getAttributionSpoolId(AttributionType attributionType) {
		return getAttributionValue(attributionType, DATA_SPOOL_ID);
	}
	
	private String getAttributionValue(AttributionType attributionType, String attributionKey) {
		// SELF always gives SELF_ATTRIBUTION, as does any type whose object is absent.
		String attributionValue = SELF_ATTRIBUTION;
		switch (attributionType) {
			case USER:
				attributionValue = getAttributionValue(DATA_USER, attributionKey);
				break;
			case RESPOOLED_FROM:
				attributionValue = getAttributionValue(DATA_RESPOOLED_FROM, attributionKey);
				break;
			case RESPOOLED_VIA:
				attributionValue = getAttributionValue(DATA_RESPOOLED_VIA, attributionKey);
				break;
			default: // SELF
				break;
		}
		
		return attributionValue;
	}
	
	/**
	 * Reads attributionKey from the nested object under attributionTypeKey; a missing object or
	 * missing key gives SELF_ATTRIBUTION, and a non-object value is caught as a JSONException and
	 * gives the same default.
	 */
	private String getAttributionValue(String attributionTypeKey, String attributionKey) {
		String attributionValue = SELF_ATTRIBUTION;
		try {
			if (mData.has(attributionTypeKey)) {
				if (mData.getJSONObject(attributionTypeKey).has(attributionKey)) {
					attributionValue = mData.getJSONObject(attributionTypeKey)
							.getString(attributionKey);
				} else {
					attributionValue = SELF_ATTRIBUTION;
				}
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return attributionValue;
	}

	public JSONObject getData() {
		// The live object is returned, so changes made through it or through the setters are seen
		// by both sides.
		return mData;
	}
	
	public boolean hasRecordingFinished() {
		return hasRecordingFinished(getRecordingStatus());
	}
	
	// Comparator for sorting the Recordings by time created
	public static class RecordingChronoComparator implements Comparator<Recording> {		
        @Override
		public int compare(Recording lhsRecording, Recording rhsRecording) {
        	int comparison = 0;
        	
        	// The same recording compares as equal
        	if (!lhsRecording.getUuid().equals(rhsRecording.getUuid())) {
        		Long lhsCreatedAt = lhsRecording.getCreatedAt();
        		Long rhsCreatedAt = rhsRecording.getCreatedAt();
        		    		
        		// Oldest first; a recording with no created_at counts as time 0 and sorts before
        		// dated ones.
        		comparison = lhsCreatedAt.compareTo(rhsCreatedAt);
        		
        		// Never return 0 for different recordings
        		if (comparison == 0) {
        			comparison = lhsRecording.getSourceDomain().compareTo(rhsRecording.getSourceDomain());
        			
        			// Still tied, so order by uuid, which differs for different recordings
        			if (comparison == 0) {
        				// Two recordings with the same time and source domain fall back to uuid
        				// order, so sorted collections do not treat them as duplicates.
        				comparison = lhsRecording.getUuid().compareTo(rhsRecording.getUuid());
        			}
        		}
        	}
    		
        	return comparison;
        }
	}
	
	// Comparator for sorting the Recordings by time created, newest first
	public static class RecordingReverseChronoComparator implements Comparator<Recording> {		
        @Override
		public int compare(Recording lhsRecording, Recording rhsRecording) {
        	int comparison = 0;
        	
        	// The same recording compares as equal
        	if (!lhsRecording.getUuid().equals(rhsRecording.getUuid())) {
        		Long lhsCreatedAt = lhsRecording.getCreatedAt();
        		Long rhsCreatedAt = rhsRecording.getCreatedAt();		
        		
        		// Operands are swapped to put the newest first; the tie-breaks below stay in
        		// ascending order.
        		comparison = rhsCreatedAt.compareTo(lhsCreatedAt);
        		
        		// Never return 0 for different recordings
        		if (comparison == 0) {
        			comparison = lhsRecording.getSourceDomain().compareTo(rhsRecording.getSourceDomain());
        			
        			// Still tied, so order by uuid, which differs for different recordings
        			if (comparison == 0) {
        				comparison = lhsRecording.getUuid().compareTo(rhsRecording.getUuid());
        			}
        		}
        	}
        	
        	return comparison;
        }
	}
	
	// Cursor information
	public static String getUuid(Cursor c) {
		return c.getString(c.getColumnIndex("uuid"));
	}
	
	public static long getCreatedAt(Cursor c) {
		return c.getLong(c.getColumnIndex("created_at"));
	}
	
	public static String getPageTitle(Cursor c) {
		return c.getString(c.getColumnIndex("recording_title"));
	}
	
	public static String getSourceDomain(Cursor c) {
		return c.getString(c.getColumnIndex("source_domain"));
	}
	
	public static int getDbVersion(Cursor c) {
		return c.getInt(c.getColumnIndex("db_version"));
	}
	
	public static int getLogSyncedAt(Cursor c) {
		return c.getInt(c.getColumnIndex("log_synced_at"));
	}
	
	public static CacheStatus getCacheStatus(Cursor c) {
		// The column holds the enum ordinal, which is why CacheStatus must not be reordered.
		return CacheStatus.values()[c.getInt(c.getColumnIndex("cache_status"))];
	}
	
	public static RecordingStatus getRecordingStatus(Cursor c) {
		// Also decoded by ordinal, relying on RecordingStatus keeping its order.
		return RecordingStatus.values()[c.getInt(c.getColumnIndex("status"))];
	}
	
	public static long getTotalContentLength(Cursor c) {
		return c.getLong(c.getColumnIndex("total_content_length"));
	}
	
	public static long getTotalDownloadedLength(Cursor c) {
		return c.getLong(c.getColumnIndex("total_downloaded_length"));
	}
	
	public static long getArchivedAt(Cursor c) {
		return c.getLong(c.getColumnIndex("archived_at"));
	}
	
	public static long getFavoritedAt(Cursor c) {
		return c.getLong(c.getColumnIndex("favorited_at"));
	}
	
	public static int getViewProgress(Cursor c) {
		return c.getInt(c.getColumnIndex("view_progress"));
	}
	
	public static JSONObject getData(Cursor c) {
		// An empty object is returned when the column is null or its text is not valid JSON, so
		// loadFromJSON always gets a non-null object.
		JSONObject data = new JSONObject();
		try {
			String sData = c.getString(c.getColumnIndex("data"));
			if (sData != null) {
				data = new JSONObject(sData);
			}
		} catch (JSONException e) {
			CoreApp.printStackTrace(e);
		}
		
		return data;
	}
}
