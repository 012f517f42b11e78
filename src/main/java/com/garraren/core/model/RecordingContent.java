/*
 * Wraps one content item of a recording as a JSON object and reads its fields with fallbacks: most
 * getters return a default when the key is absent, and log any JSONException a wrongly typed value
 * causes. loadContent picks the class from the type string through RecordingORM. Subclasses
 * override getRemoteLocation and getContentLength, and the local-file methods build on those
 * overrides through DownloadManager. The downloaded byte count lives in mDownloadedLength, which
 * checkLocalCopy and deleteLocalCopy refresh. keepLocalState copies device-only keys from another
 * copy onto this one.
 */
package com.garraren.core.model;

import com.garraren.core.CoreApp;
import com.garraren.core.download.DownloadManager;
import com.garraren.core.orm.RecordingORM;
import com.garraren.core.util.Utils;

import java.io.File;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingContent {
	private static final String TAG = "Spool" + RecordingContent.class.getSimpleName();

	public static final String NO_ID = "";
	public static final String NO_LOCATION = "";
	public static final String NO_HTML = "";
	/**
	 * Keys in the content's JSON object; subclasses also look up DATA_REMOTE_LOCATION and
	 * DATA_CONTENT_LENGTH inside nested transcoding or image objects.
	 */
	public static final String DATA_TYPE = "type";
	public static final String DATA_RECORDING_STATUS = "status";
	public static final String DATA_RECORDING_PROGRESS = "progress";
	public static final String DATA_REMOTE_LOCATION = "url";
	public static final String DATA_CONTENT_LENGTH = "filesize";
	public static final String DATA_PREVIEW_ID = "preview";
	public static final String DATA_PERMALINK = "perm";
	public static final String DATA_HTML = "html";
	public static final String DATA_TRANSCODINGS = "transcodings";
	public static final String DATA_CODEC = "codec";
	// Keys only this device writes: a video's playhead, a PDF's last page and its unpacked pages
	private static final String[] LOCAL_KEYS = { RecordingContentVideo.DATA_PLAYHEAD_POSITION,
		RecordingContentPDF.DATA_LAST_PAGE_VIEWED, RecordingContentPDF.DATA_FILE_PREFIX,
		RecordingContentPDF.DATA_STARTING_PAGE };
	
	/**
	 * Resolved from the JSON type string by RecordingORM.lookupContentType; loadContent builds no
	 * object for NONE.
	 */
	public enum ContentType {
		NONE,
		TEXT,
		EMBED,
		PREVIEW,
		IMAGE,
		VIDEO,
		PDF
	}
	
	/**
	 * getRecordingStatus returns NOT_STARTED when the status key is absent.
	 */
	public enum ContentRecordingStatus {
		NOT_STARTED,
		RECORDING,
		FAILED,
		ABANDONED,
		SUCCEEDED
	}
	
	/**
	 * TEXT and EMBED use this base class and the other types use their subclass. Returns null for
	 * NONE or when data has no type string (the JSONException is logged), so callers must handle
	 * null.
	 */
	public static RecordingContent loadContent(Recording recording, String id, JSONObject data) {
		RecordingContent c = null;
		
		try {
			RecordingORM rm = RecordingORM.getInstance();
			ContentType ct = rm.lookupContentType(data.getString(DATA_TYPE));
			
			switch(ct) {
			case TEXT:
			case EMBED:
				c = new RecordingContent(recording, id, data);
				break;
			case PREVIEW:
				c = new RecordingContentPreview(recording, id, data);
				break;
			case IMAGE:
				c = new RecordingContentImage(recording, id, data);
				break;
			case VIDEO:
				c = new RecordingContentVideo(recording, id, data);
				break;
			case PDF:
				c = new RecordingContentPDF(recording, id, data);
				break;
			case NONE:
			default:
				break;
			}
		} catch(JSONException je) { CoreApp.printStackTrace(je); }

		return c;
	}

	protected Recording mRecording;
	protected String mId;
	protected JSONObject mData;
	/**
	 * Set only through setLocalCopyStats and never written into mData, so a freshly built object
	 * reports 0 until checkLocalCopy runs.
	 */
	protected long mDownloadedLength;
	
	protected RecordingContent(Recording recording, String id, JSONObject data) {
		mRecording = recording;
		mId = id;
		mData = data;
		
		mDownloadedLength = 0;
	}
	
	public Recording getRecording() {
		return mRecording;
	}
	
	/**
	 * Read from mData on every call; yields NONE when the type key is missing.
	 */
	public ContentType getType() {
		ContentType ct = ContentType.NONE;
		
		try {
			RecordingORM rm = RecordingORM.getInstance();
			ct = rm.lookupContentType(mData.getString(DATA_TYPE));
		} catch(JSONException je) { CoreApp.printStackTrace(je); }
		
		return ct;
	}
	
	public String getId() {
		return mId;
	}

	public ContentRecordingStatus getRecordingStatus() {
		ContentRecordingStatus status = ContentRecordingStatus.NOT_STARTED;

		try {
			if (mData.has(DATA_RECORDING_STATUS)) {
				RecordingORM rm = RecordingORM.getInstance();
				status = rm.lookupContentRecordingStatus(mData.getString(DATA_RECORDING_STATUS));
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}

		return status;
	}
	
	public int getRecordingProgress() {
		int progress = 0;

		try {
			if (mData.has(DATA_RECORDING_PROGRESS)) {
				progress = mData.getInt(DATA_RECORDING_PROGRESS);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}

		return progress;
	}
	
	public String getRemoteLocation() {
		String location = NO_LOCATION;

		try {
			if (mData.has(DATA_REMOTE_LOCATION)) {
				location = mData.getString(DATA_REMOTE_LOCATION);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}

		return location;
	}
	
	/**
	 * Returns null when there is no remote copy. Otherwise the location goes through URI.create,
	 * which throws IllegalArgumentException on a malformed string, and then
	 * Utils.removeSecureScheme.
	 */
	public URI getRemoteURI() {
		URI remoteURI = null;
		
		if (hasRemoteCopy()) {
			remoteURI = Utils.removeSecureScheme(URI.create(getRemoteLocation()));
		}
		
		return remoteURI;
	}
	
	/**
	 * Goes through getRemoteLocation, so a subclass override decides which JSON field counts as
	 * the remote copy.
	 */
	public boolean hasRemoteCopy() {
		return !getRemoteLocation().equals(NO_LOCATION);
	}
	
	public long getContentLength() {
		long length = 0;

		try {
			if (mData.has(DATA_CONTENT_LENGTH)) {
				length = mData.getLong(DATA_CONTENT_LENGTH);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}

		return length;
	}
	
	public String getPreviewId() {
		String id = NO_ID;
		
		try {
			if (mData.has(DATA_PREVIEW_ID)) {
				// Strips every '@', so a stored "@abc" becomes "abc"; getPreviewRelativeFilePath
				// looks up this stripped id with Recording.getContent.
				id = mData.getString(DATA_PREVIEW_ID).replace("@", "");
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return id;
	}
	
	public String getPermalink() {
		String permalink = NO_LOCATION;
		
		try {
			if (mData.has(DATA_PERMALINK)) {
				permalink = mData.getString(DATA_PERMALINK);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return permalink;
	}
	
	public String getHtml() {
		String html = NO_HTML;
		
		try {
			if (mData.has(DATA_HTML)) {
				html = mData.getString(DATA_HTML);
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return html;
	}
	
	/**
	 * Returns the first entry in the transcodings array whose codec equals query. A fresh empty
	 * object comes back when the array is missing or nothing matches, so callers test keys with
	 * has() and need no null check. An entry without a codec key throws, ends the scan and leaves
	 * the empty result.
	 */
	public JSONObject getTranscoding(String query) {
		JSONObject ret = new JSONObject();
		
		try {
			JSONArray codings = Utils.tryJSONArray(mData, DATA_TRANSCODINGS);
			
			if (codings != null) {
				for (int i = 0; i < codings.length(); i++) {
					JSONObject match = codings.getJSONObject(i);
					
					if (match.getString(DATA_CODEC).equals(query)) {
						ret = match;
						break;
					}
				}
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
		
		return ret;
	}
	
	/**
	 * Follows the preview id to the sibling content in the same recording and maps that item's
	 * remote location to a relative path; without a preview id the default path is kept.
	 */
	public String getPreviewRelativeFilePath() {
		String path = "";
		String previewId = getPreviewId();
		
		if (!previewId.equals("")) {
			String previewRemoteLocation = mRecording.getContent(previewId).getRemoteLocation();
			path = DownloadManager.getInstance().getRelativeFilePath(previewRemoteLocation);
		}
		
		return path;
	}
	
	/**
	 * The local path is derived from getRemoteLocation, so a subclass that overrides the remote
	 * location also moves the local file.
	 */
	public String getLocalFilePath() {
		return DownloadManager.getInstance().getAbsoluteFilePath(getRemoteLocation());
	}
	
	public File getLocalFilePointer() {
		return new File(getLocalFilePath());
	}
	
	/**
	 * Compares tracked bytes with the expected size: for example, 0 downloaded against an expected
	 * 0 counts as downloaded.
	 */
	public boolean isDownloaded() {
		return getDownloadedLength() == getContentLength();
	}
	
	public long getDownloadedLength() {
		return mDownloadedLength;
	}
	
	/**
	 * Sets the downloaded length to the file's size, or to 0 when Utils.fileHasContent rejects the
	 * file.
	 */
	public void checkLocalCopy() {
		File f = getLocalFilePointer();
		long downloaded = 0;
		
		if (Utils.fileHasContent(f)) {
			downloaded = f.length();
		}
		
		// Writing getContentLength back under the top-level size key copies a subclass's value,
		// such as one read from a transcoding, into mData.
		setLocalCopyStats(downloaded, getContentLength());
	}
	
	public void deleteLocalCopy() {
		File f = getLocalFilePointer();
		
		// Delete file if it exists
		if (f != null && !f.isDirectory() && f.length() > 0) {
			f.delete();
		}
		
		// Resetting to zero bytes makes isDownloaded false unless the expected length is also
		// zero.
		setLocalCopyStats(0, getContentLength());
	}
	
	/**
	 * The total goes into the top-level size key. The base getContentLength reads that key; the
	 * video, PDF and preview overrides do not.
	 */
	public void setLocalCopyStats(long downloadedLength, long totalLength) {
		try {
			mDownloadedLength = downloadedLength;
			mData.put(DATA_CONTENT_LENGTH, totalLength);
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
	}

	/**
	 * For each device-only key present in local, overwrites this object's value; keys that local
	 * lacks are left as they are.
	 */
	public void keepLocalState(RecordingContent local) {
		try {
			for (String key : LOCAL_KEYS) {
				if (local.mData.has(key)) {
					mData.put(key, local.mData.get(key));
				}
			}
		} catch (JSONException je) {
			CoreApp.printStackTrace(je);
		}
	}
}
