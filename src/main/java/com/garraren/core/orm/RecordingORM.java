/*
 * Converts server sync logs into Recording rows and answers queries about the local Recordings
 * table through one shared instance. createRecordings turns each item of a log's JSON collection
 * into a Recording stamped with the log's sync_id. saveRecordings writes the batch in one
 * transaction and skips any recording with a destroyed-at time. Every public read method queries
 * DataProvider.RECORDING_URI with bound selection arguments and closes its cursor before
 * returning, except getRecordingsMatchingConstraint, which hands its cursor to the caller.
 * Collections are defined twice: as SQL criteria, and as an in-memory classification from status
 * and the archive and favorite timestamps.
 */
package com.garraren.core.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.garraren.core.CoreApp;
import com.garraren.core.R;
import com.garraren.core.collection.RecordingExpirationList;
import com.garraren.core.model.Recording;
import com.garraren.core.model.RecordingCacheData;
import com.garraren.core.model.RecordingContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only state is the three lookup maps. They are ConcurrentHashMaps, filled once in the
 * constructor and only read after that; all recording data lives in the database.
 */
public class RecordingORM {

    // Constants ---------------------------------------------------------------------------------

    private static final String TAG = "Spool" + RecordingORM.class.getSimpleName();

    // Enums -------------------------------------------------------------------------------------

    public enum CollectionType {
        /**
         * Each of the four values has a case in getCriteriaForCollectionType and
         * getNameOfCollectionType. A new value without those cases would get an empty criteria
         * list and the collection_none name.
         */
        QUEUE,
        MY_SPOOLS,
        ARCHIVE,
        FAVORITES
    }

    // Singletons --------------------------------------------------------------------------------

    private static RecordingORM sORM = new RecordingORM();

    // Members -----------------------------------------------------------------------------------

    private ConcurrentHashMap<String, Recording.RecordingStatus> mRecordingStatusLookupTable;
    /**
     * Keys are the lower-case strings used for content recording status;
     * lookupContentRecordingStatus gives NOT_STARTED for any key that is not present.
     */
    private ConcurrentHashMap<String, RecordingContent.ContentRecordingStatus> mContentRecordingStatusLookupTable;
    /**
     * Keys are content type strings; lookupContentType gives NONE for any key that is not present.
     */
    private ConcurrentHashMap<String, RecordingContent.ContentType> mContentTypeLookupTable;

    // Construction and Destruction --------------------------------------------------------------

    private RecordingORM() {
        // The constructor runs while sORM is initialised statically, so all three tables are
        // filled before getInstance can hand out the instance.
        loadRecordingStatusLookupTable();
        loadContentRecordingStatusLookupTable();
        loadContentTypeLookupTable();
    }

    /**
     * The instance is created eagerly with the class, so no lazy creation or locking happens here.
     */
    public static RecordingORM getInstance() {
        return sORM;
    }

    // Public ------------------------------------------------------------------------------------

    public List<Recording> createRecordings(JSONObject logObj) {

        List<Recording> recordings = new ArrayList<Recording>();

        try {
            // If sync_id is missing or not an int, the exception is thrown before any item is read
            // and an empty list is returned.
            int logSyncId = logObj.getInt("sync_id");

            JSONArray recordingArray = logObj.getJSONArray("collection");
            // The catch sits outside the loop, so a failure on item i ends the loop, but the
            // recordings already built for items before i stay in the returned list.
            for (int i = 0; i < recordingArray.length(); i++) {
                Recording recording = createRecording(logSyncId, recordingArray.getJSONObject(i));

                // createRecording returns null when its own JSON handling fails; such an item is
                // dropped and the rest of the batch continues.
                if (recording != null) {
                    recordings.add(recording);
                }
            }
        } catch (JSONException e) {
            CoreApp.printStackTrace(e);
        }

        return recordings;
    }

    public Recording createRecording(int logSyncId, JSONObject recordingJson) {

        Recording recording = null;

        try {
            // Writes the log's sync_id into the item itself, replacing any sync_id it already had,
            // so the caller's JSONObject is changed in place.
            recordingJson.put("sync_id", logSyncId);
            // If a JSONException is thrown by put or by this constructor, the method returns null.
            recording = new Recording(recordingJson);
        } catch (JSONException e) {
            CoreApp.printStackTrace(e);
        }
        return recording;
    }

    /**
     * All recordings are written in one transaction. An exception rolls back every row of the
     * batch and the returned count is then 0. Observers of RECORDING_URI are notified either way.
     */
    @SuppressWarnings("deprecation")
	public int saveRecordings(List<Recording> recordings) {
        
        int savedRecordings = 0;        
        SQLiteDatabase db = DataProvider.getInstance().getWritableDatabase();
        // InsertHelper is a deprecated platform class, which is why the method suppresses
        // deprecation warnings. One helper serves every row of the batch and is closed in the
        // finally block.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "Recordings");
        
        // The transaction starts before the first replace, so all the rows commit together or are
        // all rolled back.
        db.beginTransaction();
        
        try {
            for (Recording rec : recordings) {
                // If this recording should be deleted, don't write it to the database.
                if (rec.getDestroyedAt() == 0L) {
                	ContentValues contentVals = putRecordingIntoContentValues(rec);
                	
        			// replace issues INSERT OR REPLACE, so a row that collides with an existing
        			// unique key overwrites the old row. It returns -1 on error, and -1 is not
        			// counted.
        			long rowId = ih.replace(contentVals);
        			
        			if (rowId > 0) {
        				++savedRecordings;
        				if (CoreApp.canLog()) {
        					Log.i(TAG, "Writing: " + rec.getPageTitle() + " to database");
        				}
        			}
                } 
            }
            // endTransaction commits only if this line was reached. An exception thrown earlier
            // skips it, and the whole batch is rolled back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        	CoreApp.printStackTrace(e);
        	// The rollback undoes the rows replaced so far, so none of them count as saved.
        	savedRecordings = 0;
        } finally {
        	ih.close();
        	db.endTransaction();
        	// Observers are notified after endTransaction, so a re-query sees the committed or
        	// rolled-back state, never a half-written batch.
        	DataProvider.getInstance().notifyChange(DataProvider.RECORDING_URI, null);
        }

        // Example: three recordings, one with a non-zero destroyed time and two replaced with
        // positive row ids, return 2.
        return savedRecordings;
    }

    public boolean saveRecording(Recording recording) {
        // Wraps the recording in a one-element list so the batch path is reused.
        List<Recording> recordings = new ArrayList<Recording>(Arrays.asList(recording));
        
        // Returns false when the write failed. It also returns false when the recording has a
        // non-zero destroyed time, because saveRecordings skips it and counts 0.
        return saveRecordings(recordings) == 1;
    }

    private ContentValues putRecordingIntoContentValues(Recording rec) {
        // Enums are stored as ordinals. Reordering the RecordingStatus or CacheStatus constants
        // changes the meaning of stored rows and of every query in this class that compares
        // against ordinal().
        ContentValues contentVals = new ContentValues();
        contentVals.put("uuid", rec.getUuid());
        // Stamps the row with the current app version; getNextRecordingToUpgrade later looks for
        // rows stamped with a lower version.
        contentVals.put("db_version", CoreApp.getInstance().getAppVersionNumber());
        contentVals.put("log_synced_at", rec.getLogSyncedAt());
        contentVals.put("created_at", rec.getCreatedAt());
        contentVals.put("recording_title", rec.getPageTitle());
        contentVals.put("source_domain", rec.getSourceDomain());
        contentVals.put("status", rec.getRecordingStatus().ordinal());
        contentVals.put("cache_status", rec.getCacheStatus().ordinal());
        contentVals.put("total_content_length", rec.getTotalContentLength());
        contentVals.put("total_downloaded_length", rec.getTotalDownloadedLength());
        contentVals.put("archived_at", rec.getArchivedAt());
        contentVals.put("favorited_at", rec.getFavoritedAt());
        contentVals.put("view_progress", rec.getViewProgress());
        // The full JSON payload is kept as the string form of getData().
        contentVals.put("data", rec.getData().toString());
        return contentVals;
    }

    public Recording loadRecording(String recordingUuid) {
    	Recording recording = null;
        Uri uri = DataProvider.RECORDING_URI;
        String[] projection = null;
        String selection = "uuid=?";
        String[] selectionArgs = {recordingUuid};
        
        // A null projection asks for every column of the row.
        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        
        // Only the first matching row is used; when nothing matches, null is returned.
        if (cursor.moveToFirst()) {
        	recording = new Recording(cursor);        	
        }
        cursor.close();
        
        return recording;
    }

    public int deleteRecording(String recordingUuid) {
        Uri uri = DataProvider.RECORDING_URI;
        String selection = "uuid=?";
        String[] selectionArgs = {recordingUuid};
        
        // Returns the number of rows the provider reports as deleted, which is 0 when the uuid is
        // not stored.
        return CoreApp.getInstance().getContentResolver().delete(uri, selection, selectionArgs);
    }

    public long getNumRecordings() {
        Uri uri = DataProvider.RECORDING_URI;
        // Only _ID is fetched, because the count comes from getCount rather than from reading any
        // column.
        String[] projection = {BaseColumns._ID};

        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, null, null, null);
        int numRowsReturned = cursor.getCount();
        cursor.close();
        
        return numRowsReturned;
    }

    public int getNumQueuedRecordings() {
        // Uses the QUEUE criteria, so rows whose status is UNKNOWN are counted as queued too.
        ArrayList<DataSelectionCriteria> selectionCriteria = getCriteriaForCollectionType(CollectionType.QUEUE);
        
        Uri uri = DataProvider.RECORDING_URI;
        String[] projection = {BaseColumns._ID};
        String selection = DataSelectionCriteria.getSelectionString(selectionCriteria);
        String[] selectionArgs = DataSelectionCriteria.getSelectionArgs(selectionCriteria);

        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        int numRowsReturned = cursor.getCount();
        cursor.close();
        
        return numRowsReturned;
    }

    /**
     * Each condition compares the status column against a stored ordinal. QUEUE takes anything
     * that is not COMPLETE, ABANDONED or FAILED, so UNKNOWN rows count as queued. The other three
     * exclude UNKNOWN, QUEUED and RECORDING and then split on the timestamps as getCollectionType
     * does: MY_SPOOLS needs both to be zero, ARCHIVE needs archived no earlier than favorited, and
     * FAVORITES needs favorited later than archived.
     */
    public ArrayList<DataSelectionCriteria> getCriteriaForCollectionType(CollectionType collectionType) {
        ArrayList<DataSelectionCriteria> criteria = new ArrayList<DataSelectionCriteria>();

        switch (collectionType) {
            case QUEUE:
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.COMPLETE.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.ABANDONED.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.FAILED.ordinal())));
                break;
            case MY_SPOOLS:
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.UNKNOWN.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.QUEUED.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.RECORDING.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("archived_at", "=?", String.valueOf(0)));
                criteria.add(new DataSelectionCriteria.AndCriteria("favorited_at", "=?", String.valueOf(0)));
                break;
            case ARCHIVE:
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.UNKNOWN.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.QUEUED.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.RECORDING.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("archived_at", ">?", String.valueOf(0)));
                criteria.add(new DataSelectionCriteria.AndCriteria("archived_at", ">=favorited_at+?", String.valueOf(0)));
                break;
            case FAVORITES:
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.UNKNOWN.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.QUEUED.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("status", "!=?", String.valueOf(Recording.RecordingStatus.RECORDING.ordinal())));
                criteria.add(new DataSelectionCriteria.AndCriteria("favorited_at", ">archived_at+?", String.valueOf(0)));
                criteria.add(new DataSelectionCriteria.AndCriteria("favorited_at", ">?", String.valueOf(0)));
                break;
        }

        // Every enum value has a case above, so the list is never empty for a non-null type.
        return criteria;
    }
    
    public long getCacheUsed() {
    	long cacheUsed = 0;
    	
    	Uri uri = DataProvider.RECORDING_URI;
        String[] projection = {"total_downloaded_length"};
        // Rows with a negative downloaded length are left out of the sum.
        String selection = "total_downloaded_length>=?";
        String[] selectionArgs = {String.valueOf(0)};
        
        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        
        // Sum up all of the downloaded content lengths.
        cursor.moveToFirst();
        // On an empty cursor isAfterLast is true straight away, so the loop is skipped and 0 is
        // returned.
        while (!cursor.isAfterLast()) {
        	// The sum is a long, so many large downloads add up without int overflow.
        	cacheUsed += Recording.getTotalDownloadedLength(cursor);
        	
        	cursor.moveToNext();
        }
        cursor.close();
        
        return cacheUsed;
    }
    
    public boolean recordingExists(String recordingUuid) {
    	Uri uri = DataProvider.RECORDING_URI;
        String[] projection = {BaseColumns._ID};
        String selection = "uuid=?";
        String[] selectionArgs = {recordingUuid};
        
        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        int numRowsReturned = cursor.getCount();
        cursor.close();
        
        // Any positive count means the uuid is present; duplicate rows still give true.
        return (numRowsReturned > 0);
    }
    
    public List<String> getRecordingUuids() {
    	List<String> recordingUuids = new ArrayList<String>();
    	
    	Uri uri = DataProvider.RECORDING_URI;
		String[] projection = {"uuid"};
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;

		// No sort order is given, so the uuids come back in whatever order the provider returns
		// them.
		Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				recordingUuids.add(Recording.getUuid(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return recordingUuids;
    }
    
    public String getRecordingUuidWithNewestCreationDate() {
    	// Starts as the empty string, not null, and stays that way when the table has no rows.
    	String recordingUuid = "";
    	
    	Uri uri = DataProvider.RECORDING_URI;
		String[] projection = {"uuid"};
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = "created_at DESC";

		Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		
		if (cursor.moveToFirst()) {
			// With created_at DESC, the first row holds the newest creation time.
			recordingUuid = Recording.getUuid(cursor);
		}
		cursor.close();
    	
    	return recordingUuid;
    }
    
    public Cursor getRecordingsMatchingConstraint(CharSequence constraint, String[] projection) {
    	Uri uri = DataProvider.RECORDING_URI;
        // Matches the constraint anywhere in the title or in the source domain, newest first.
        String selection = "( recording_title LIKE ? "
				+ " OR source_domain LIKE ? "  + " )";
        // The constraint is passed as an argument rather than concatenated into the SQL.
        String pattern = "%" + constraint + "%";
        String[] selectionArgs = {pattern, pattern};
        String sortOrder = "created_at DESC";
        
        // The caller owns the returned cursor and must close it.
        return CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    public String getRecordingUuidWithOldestCreationDate() {
    	// Starts as the empty string, not null, and stays that way when the table has no rows.
    	String recordingUuid = "";
    	
    	Uri uri = DataProvider.RECORDING_URI;
		String[] projection = {"uuid"};
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = "created_at ASC";

		Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		
		if (cursor.moveToFirst()) {
			recordingUuid = Recording.getUuid(cursor);
		}
		cursor.close();
    	
    	return recordingUuid;
    }
    
    /**
     * Returns true only when a stored row exists and its log_synced_at is strictly lower. Example:
     * stored 5 and new 7 give true; stored 7 and new 7 give false; a uuid that is not stored also
     * gives false.
     */
    public boolean shouldSyncRecording(String recordingUuid, int newLogSyncedAt) {
    	boolean shouldSync = false;
    	
    	Uri uri = DataProvider.RECORDING_URI;
        String[] projection = {"log_synced_at"};
        String selection = "uuid=?";
        String[] selectionArgs = {recordingUuid};
        
        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        
        if (cursor.moveToFirst()) {
        	int currLogSyncedAt = Recording.getLogSyncedAt(cursor);
        	
        	if (currLogSyncedAt < newLogSyncedAt) {
        		shouldSync = true;
        	}
        }
        cursor.close();
        return shouldSync;
    }

    /**
     * Candidates are appended in three groups: expired rows with downloaded bytes, then archived
     * non-favorites with the oldest archive first, then cached non-favorites created before
     * createdBefore with the oldest first. Both later queries pass false for expireFavorites, so
     * favorited rows are kept out of those groups.
     */
    public RecordingExpirationList getRecordingsToExpire(long createdBefore) {

    	// Build a minimal-information list of recordings that we may want to expire since they have content downloaded.
    	RecordingExpirationList recordings = new RecordingExpirationList();
    	Cursor cursor = null;
    	
    	// First add the recordings that are expired.
    	cursor = getExpiryDataForExpiredRecordingsWithDownloadedContent();
		// Each loop depends on isAfterLast being true for an empty cursor, so a group with no rows
		// adds nothing.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			recordings.addExpirationDataFromCursor(cursor);
			cursor.moveToNext();
		}
		// Each cursor is closed before the variable is reused for the next query.
		cursor.close();

		// Next add the recordings that are archived.
		cursor = getExpiryDataForCachedRecordingsThatAreArchived(false);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			recordings.addExpirationDataFromCursor(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		
		// Finally, add all the other recordings that are considered too old.
		cursor = getExpiryDataForCachedRecordingsOlderThan(createdBefore, false);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			recordings.addExpirationDataFromCursor(cursor);
			cursor.moveToNext();
		}
		cursor.close();
        
        return recordings;
    }
    
    // Private -----------------------------------------------------------------------------------

	private Cursor getExpiryDataForExpiredRecordingsWithDownloadedContent() {
    	
    	String[] columns = { 
    			"uuid",
        		"created_at",
        		"total_downloaded_length"
        };

    	// Only rows with an EXPIRED cache status and a downloaded length above 0 are selected.
    	String selection =
            "cache_status" + "=? AND " +
            "total_downloaded_length" + ">?";

    	String[] selectionArgs = {
            String.valueOf(Recording.CacheStatus.EXPIRED.ordinal()),
            String.valueOf(0)
        };

    	String sortOrder = "created_at ASC";

        // Do the query to get back our Recordings.
        Uri uri = DataProvider.RECORDING_URI;
        return CoreApp.getInstance().getContentResolver().query(uri, columns, selection, selectionArgs, sortOrder);
    }
    
	private Cursor getExpiryDataForCachedRecordingsThatAreArchived(boolean expireFavorites) {
    	
    	String[] columns = {
    			"uuid",
        		"created_at",
        		"total_downloaded_length"
        };

    	// With expireFavorites false the test is favorited_at = 0, which keeps favorites out. With
    	// true it becomes favorited_at >= 0, which admits any non-negative value.
    	String selection =
            "cache_status" + "=? AND " +
            "archived_at" + ">? AND " + "favorited_at" + 
            (expireFavorites ? ">=?" : "=?");

    	// The three arguments bind to the placeholders in order: the CACHED ordinal, archived_at
    	// above 0, and the favorited_at bound.
    	String[] selectionArgs = {
            String.valueOf(Recording.CacheStatus.CACHED.ordinal()),
            String.valueOf(0L),
            String.valueOf(0L)
        };

		// The row archived longest ago comes first.
		String sortOrder = "archived_at ASC";
	      
		// Do the query to get back our Recordings.
        Uri uri = DataProvider.RECORDING_URI;
        return CoreApp.getInstance().getContentResolver().query(uri, columns, selection, selectionArgs, sortOrder);
    }

	private Cursor getExpiryDataForCachedRecordingsOlderThan(long createdBefore, boolean expireFavorites) {

    	String[] projection = {
    			"uuid",
        		"created_at",
        		"total_downloaded_length"
            };

    	// created_at must be strictly below createdBefore, so a row created exactly at
    	// createdBefore is kept. The favorited_at test works as in the archived query.
    	String selection =
    			"cache_status" + "=? AND " + "created_at" + "<? AND " + "favorited_at" +
    			(expireFavorites ? ">=?" : "=?");
        
        String[] selectionArgs = {
        		String.valueOf(Recording.CacheStatus.CACHED.ordinal()),
        		String.valueOf(createdBefore),
        		String.valueOf(0L)
        };
        
        String sortOrder = "created_at ASC";

        // Do the query to get back our Recordings.
        Uri uri = DataProvider.RECORDING_URI;
        return CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }
    
    public ArrayList<String> getRecordingUuidsInCollection(CollectionType collectionType) {    	
    	ArrayList<String> recordings = new ArrayList<String>();
    	// Uses the same criteria as getNumQueuedRecordings does for QUEUE, so the two agree on
    	// membership for that collection.
    	ArrayList<DataSelectionCriteria> selectionCriteria = getCriteriaForCollectionType(collectionType);

        Uri uri = DataProvider.RECORDING_URI;
        String[] projection = {"uuid"};
        String selection = DataSelectionCriteria.getSelectionString(selectionCriteria);
        String[] selectionArgs = DataSelectionCriteria.getSelectionArgs(selectionCriteria);

        // No sort order is given, so the uuids come back in provider order.
        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null);
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
			recordings.add(Recording.getUuid(cursor));
			cursor.moveToNext();
		}
        cursor.close();
    	
    	return recordings;
    }
    
    public ArrayList<RecordingCacheData> getRecordingsToDownload() {
    	ArrayList<RecordingCacheData> cacheDataList = new ArrayList<RecordingCacheData>();
    	
    	Uri uri = DataProvider.RECORDING_URI;
        String[] projection = {
                "uuid", "created_at", "total_content_length",
                "cache_status", "source_domain"
        };
        // Selects recordings whose status is COMPLETE or FAILED, that are not archived, and that
        // are not yet cached. Example: an ABANDONED recording, or one with archived_at 1200, is
        // skipped.
        String selection =
                "(" + "status" + "=? OR " + "status" + "=?) AND " +
                "archived_at" + "=? AND " +
                "cache_status" + "=?";
        // The four arguments bind to the four placeholders in this order.
        String[] selectionArgs = {
            String.valueOf(Recording.RecordingStatus.COMPLETE.ordinal()),
            String.valueOf(Recording.RecordingStatus.FAILED.ordinal()),
            String.valueOf(0L),
            String.valueOf(Recording.CacheStatus.NOT_CACHED.ordinal())
        };
        // The newest recordings come first, so the caller sees them at the front of the list.
        String sortOrder = "created_at DESC";

        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    	
    	cursor.moveToFirst();
    	while (!cursor.isAfterLast()) {
    		cacheDataList.add(new RecordingCacheData(cursor));
    		cursor.moveToNext();
    	}
    	cursor.close();
    	
    	return cacheDataList;
    }
    
    public RecordingCacheData getRecordingsCacheData(String recordingUuid) {
    	RecordingCacheData cacheData = null;
    	
    	Uri uri = DataProvider.RECORDING_URI;
        // Same columns as getRecordingsToDownload, because RecordingCacheData is built from a
        // cursor in both places.
        String[] projection = {
                "uuid", "created_at", "total_content_length",
                "cache_status", "source_domain"
        };
        String selection = "uuid=?";
        String[] selectionArgs = {recordingUuid};
        String sortOrder = null;

        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    	
    	// Returns null when the uuid is not stored.
    	if (cursor.moveToFirst()) {
    		cacheData = new RecordingCacheData(cursor);
    	}
    	cursor.close();
    	
    	return cacheData;
    }

    public String getNextRecordingToUpgrade() {
        String recordingUuid = "";

        Uri uri = DataProvider.RECORDING_URI;
        String[] projection = {"uuid"};
        // Matches rows written by an older app version. Each save stamps the current version, so
        // once every row has been re-saved the query matches nothing and the empty string is
        // returned.
        String selection = "db_version<?";
        String[] selectionArgs = new String[] {String.valueOf(CoreApp.getInstance().getAppVersionNumber())};
        // Among rows that are out of date, the newest is returned first.
        String sortOrder = "created_at DESC";

        Cursor cursor = CoreApp.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor.moveToFirst()) {
            recordingUuid = Recording.getUuid(cursor);
        }
        cursor.close();
        
        return recordingUuid;
    }
    
    /**
     * Keys that are not in the table give UNKNOWN. Matching is case-sensitive, so "Complete" gives
     * UNKNOWN.
     */
    public Recording.RecordingStatus lookupRecordingStatus(String key) {
    	Recording.RecordingStatus status = Recording.RecordingStatus.UNKNOWN;
    	
    	if (mRecordingStatusLookupTable.containsKey(key)) {
    		status = mRecordingStatusLookupTable.get(key);
    	}
    	return status;
    }

    /**
     * Loads the lookup status table for mapping recording status strings to enum values.
     */
    private void loadRecordingStatusLookupTable() {
    	mRecordingStatusLookupTable = new ConcurrentHashMap<String, Recording.RecordingStatus>();
    	mRecordingStatusLookupTable.put("unknown", Recording.RecordingStatus.UNKNOWN);
    	mRecordingStatusLookupTable.put("queued", Recording.RecordingStatus.QUEUED);
    	mRecordingStatusLookupTable.put("recording", Recording.RecordingStatus.RECORDING);
    	mRecordingStatusLookupTable.put("failed", Recording.RecordingStatus.FAILED);
    	mRecordingStatusLookupTable.put("abandoned", Recording.RecordingStatus.ABANDONED);
    	mRecordingStatusLookupTable.put("complete", Recording.RecordingStatus.COMPLETE);
    }
    
    /**
     * Keys that are not in the table give NOT_STARTED, with the same exact, case-sensitive
     * matching.
     */
    public RecordingContent.ContentRecordingStatus lookupContentRecordingStatus(String key) {
    	RecordingContent.ContentRecordingStatus status = RecordingContent.ContentRecordingStatus.NOT_STARTED;
    	
    	if (mContentRecordingStatusLookupTable.containsKey(key)) {
    		status = mContentRecordingStatusLookupTable.get(key);
    	}
    	return status;
    }
    
    /**
     * Loads the lookup status table for mapping recording content status strings to enum values.
     */
    private void loadContentRecordingStatusLookupTable() {
    	mContentRecordingStatusLookupTable = new ConcurrentHashMap<String, RecordingContent.ContentRecordingStatus>();
    	mContentRecordingStatusLookupTable.put("not_started", RecordingContent.ContentRecordingStatus.NOT_STARTED);
    	mContentRecordingStatusLookupTable.put("recording", RecordingContent.ContentRecordingStatus.RECORDING);
    	mContentRecordingStatusLookupTable.put("failed", RecordingContent.ContentRecordingStatus.FAILED);
    	mContentRecordingStatusLookupTable.put("abandoned", RecordingContent.ContentRecordingStatus.ABANDONED);
    	mContentRecordingStatusLookupTable.put("succeeded", RecordingContent.ContentRecordingStatus.SUCCEEDED);
    }
    
    /**
     * Keys that are not in the table give NONE. Example: "audio" is not listed, so it gives NONE.
     */
    public RecordingContent.ContentType lookupContentType(String key) {
    	RecordingContent.ContentType type = RecordingContent.ContentType.NONE;

    	if (mContentTypeLookupTable.containsKey(key)) {
    		type = mContentTypeLookupTable.get(key);
    	}
    	return type;
    }
    
    /**
     * Loads the lookup table for mapping content type strings to enum values.
     */
    private void loadContentTypeLookupTable() {
    	mContentTypeLookupTable = new ConcurrentHashMap<String, RecordingContent.ContentType>();
    	mContentTypeLookupTable.put("none", RecordingContent.ContentType.NONE);
    	mContentTypeLookupTable.put("text", RecordingContent.ContentType.TEXT);
    	mContentTypeLookupTable.put("preview", RecordingContent.ContentType.PREVIEW);
    	mContentTypeLookupTable.put("image", RecordingContent.ContentType.IMAGE);
    	mContentTypeLookupTable.put("video", RecordingContent.ContentType.VIDEO);
    	mContentTypeLookupTable.put("pdf", RecordingContent.ContentType.PDF);
    	mContentTypeLookupTable.put("embed", RecordingContent.ContentType.EMBED);
    }
    
    /**
     * Returns a string resource id rather than text; collection_none is kept only if no case
     * matches.
     */
    public int getNameOfCollectionType(CollectionType type) {
    	int name = R.string.collection_none;
    	
    	switch (type) {
    	case QUEUE:
    		name = R.string.collection_queue;
    		break;
    	case MY_SPOOLS:
    		name = R.string.collection_myspools;
    		break;
    	case ARCHIVE:
    		name = R.string.collection_archive;
    		break;
    	case FAVORITES:
    		name = R.string.collection_favorites;
    		break;
    	}
    	return name;
    }

    public CollectionType getCollectionType(Recording recording) {
        Recording.RecordingStatus status = recording.getRecordingStatus();
        long archivedAt = recording.getArchivedAt();
        long favoritedAt = recording.getFavoritedAt();

        return getCollectionType(status, archivedAt, favoritedAt);
    }

    /**
     * Reads the same three fields as the Recording overload, taken from the cursor's current row.
     */
    public CollectionType getCollectionType(Cursor cursor) {
        Recording.RecordingStatus status = Recording.getRecordingStatus(cursor);
        long archivedAt = Recording.getArchivedAt(cursor);
        long favoritedAt = Recording.getFavoritedAt(cursor);

        return getCollectionType(status, archivedAt, favoritedAt);
    }

    /**
     * Unfinished recordings are QUEUE whatever their timestamps. Otherwise the later of archivedAt
     * and favoritedAt decides. For example, archived 50 and favorited 80 gives FAVORITES. Equal
     * non-zero values give ARCHIVE.
     */
    private CollectionType getCollectionType(
        Recording.RecordingStatus status,
        long archivedAt,
        long favoritedAt) {

        // This default is always overwritten by one of the branches below.
        CollectionType type = CollectionType.MY_SPOOLS;

        // The unfinished check comes first, so a queued recording with non-zero timestamps is
        // still QUEUE.
        if (!Recording.hasRecordingFinished(status)) {
            // The recording is not finished so it should live in the queue collection.
            type = CollectionType.QUEUE;
        }
        else if (archivedAt == 0 && favoritedAt == 0) {
            type = CollectionType.MY_SPOOLS;
        }
        else if (archivedAt >= favoritedAt) {
            type = CollectionType.ARCHIVE;
        }
        else if (favoritedAt > archivedAt) {
            type = CollectionType.FAVORITES;
        }
        return type;
    }
}
