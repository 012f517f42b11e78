/*
 * Parses server memo JSON into Memo objects, stores them in the "Memos" table, prunes old memos of
 * selected types, and counts or deletes memos through the content resolver. createMemos keeps only
 * memos newer than the latest memo uuid held by User, and saveMemos moves that uuid forward after
 * each batch, so the two methods together skip memos already stored. updateMemos runs the save and
 * then the three pruning deletes. State is shared through the single eagerly built instance, whose
 * constructor fills the type lookup table once.
 */
package com.garraren.core.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garraren.core.CoreApp;
import com.garraren.core.model.Memo;
import com.garraren.core.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoORM {
    
    /**
     * Computed in int as 1000*60*60*24 = 86,400,000, which fits, then widened; the day counts in
     * updateMemos multiply it as a long.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;  // 1 day in ms
    
    private static final String TAG = "Spool" + MemoORM.class.getSimpleName();
    
    /**
     * Built when the class loads, so the lookup table is already filled when getInstance returns.
     */
    private static MemoORM sORM = new MemoORM();
    private ConcurrentHashMap<String, Memo.MemoType> mMemoTypeLookupTable;
    
    private MemoORM() {
        loadMemoTypeLookupTable();
    }
    
    public static MemoORM getInstance() {
        return sORM;
    }
    
    /**
     * Reads the "collection" array; with a latest uuid of 40 and memos 38 and 41, only 41 is
     * returned. A JSONException is logged and ends parsing, so memos parsed before the bad element
     * are still returned, and a missing array gives an empty list.
     */
    public List<Memo> createMemos(JSONObject json) {
        List<Memo> memos = new ArrayList<Memo>();

        try {
            final JSONArray memoArray = json.getJSONArray("collection");
            for (int i=0; i<memoArray.length(); i++) {
                Memo memo = new Memo(memoArray.getJSONObject(i));
                // only add this memo if it isn't one of the latest ones we know about
                if (memo.getUuid() > User.getInstance().getLatestMemoUuid()) {
                    memos.add(memo);
                }
            }
        } catch (JSONException je) {
            CoreApp.printStackTrace(je);
        }
        
        return memos;
    }
    
    /**
     * Returns rows saved minus rows pruned, so the result can be negative: 5 saved and 2 pruned
     * gives 3. Memos are saved only when a DataProvider instance exists, but the pruning always
     * runs.
     */
    public int updateMemos(List<Memo> memos) {
        int retval = 0;
    
        // add new memos - this call will update the latest memo preference
        if (DataProvider.getInstance() != null) {
            retval = saveMemos(memos);
        }
        
        // remove stale memos
        retval -= clearMemosBefore(Memo.MemoType.RECORDING_FINISHED, System.currentTimeMillis() - (3 * ONE_DAY));
        retval -= clearMemosBefore(Memo.MemoType.THANKS_SENT, System.currentTimeMillis() - (7 * ONE_DAY));
        retval -= clearMemosBefore(Memo.MemoType.RECORDING_SENT, System.currentTimeMillis() - (7 * ONE_DAY));
        
        return retval;
    }
    
    /**
     * Replaces each memo's row inside one transaction, counts rows with a positive row id, and
     * tracks the highest uuid: starting from 40, memos 41, 45 and 43 leave 45.
     */
    public int saveMemos(List<Memo> memos) {
        long latestMemoUuid = User.getInstance().getLatestMemoUuid();
        int numAdded = 0;
        
        // Needs a non-null DataProvider instance; updateMemos checks this, but direct callers must
        // ensure it themselves.
        final SQLiteDatabase db = DataProvider.getInstance().getWritableDatabase();
        final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "Memos");
        
        db.beginTransaction();
        try {
            for (Memo memo : memos) {
                final ContentValues values = putMemoIntoContentValues(memo);
                long rowId = ih.replace(values);
                if (rowId > 0) {
                    numAdded += 1;
                }
                if (memo.getUuid() > latestMemoUuid) {
                    latestMemoUuid = memo.getUuid();
                }
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CoreApp.printStackTrace(e);
            // The rollback stores none of these memos, so neither the count nor the latest memo
            // uuid moves on.
            numAdded = 0;
            latestMemoUuid = User.getInstance().getLatestMemoUuid();
        } finally {
            // The transaction commits only if setTransactionSuccessful was reached; observers of
            // MEMO_URI are notified on failure as well.
            ih.close();
            db.endTransaction();
            DataProvider.getInstance().notifyChange(DataProvider.MEMO_URI, null);
        }
        
        // update the latest seen memo
        User.getInstance().setLatestMemoUuid(latestMemoUuid);
        
        return numAdded;
    }
    
    /**
     * The type is stored as its enum ordinal, so reordering the MemoType constants changes the
     * meaning of stored rows and of the selection in clearMemosBefore.
     */
    private ContentValues putMemoIntoContentValues(Memo memo) {
        final ContentValues values = new ContentValues();
        values.put("type", memo.getType().ordinal());
        values.put("uuid", memo.getUuid());
        values.put("created_at", memo.getCreatedAt());
        values.put("data", memo.getData().toString());
        
        return values;
    }
    
    public int getNumMemosAfter(long timeMs) {
        final Uri uri = DataProvider.MEMO_URI;
        // Only _id is fetched because only the row count is used.
        final String[] projection = new String[] { "_id" };
        final String selection = "created_at>?";
        final String[] selectionArgs = new String[] { String.valueOf(timeMs) };
        
        final Cursor c = CoreApp.getInstance().getContentResolver().query(
                uri, projection, selection, selectionArgs, null);
        
        final int retval = c.getCount();
        c.close();
        return retval;
    }
    
    /**
     * Returns the number of rows deleted, 0 when no memo has that uuid.
     */
    public int clearMemo(long uuid) {
        final Uri uri = DataProvider.MEMO_URI;
        final String selection = "uuid=?";
        final String[] selectionArgs = new String[] { String.valueOf(uuid) };
        
        return CoreApp.getInstance().getContentResolver().delete(
                uri, selection, selectionArgs);
    }
    
    public int clearMemosBefore(Memo.MemoType type, long timeMs) {
        final Uri uri = DataProvider.MEMO_URI;
        // The time bound is inclusive, so a memo created exactly at timeMs is deleted.
        final String selection = "type=? AND created_at<=?";
        final String[] selectionArgs = new String[] { String.valueOf(type.ordinal()),
                                                      String.valueOf(timeMs) };
        
        return CoreApp.getInstance().getContentResolver().delete(
                uri, selection, selectionArgs);
    }
    
    /**
     * Keys are the type strings the server sends; lookupMemoType returns UNKNOWN for any string
     * not listed here.
     */
    private void loadMemoTypeLookupTable() {
        mMemoTypeLookupTable = new ConcurrentHashMap<String, Memo.MemoType>();
        mMemoTypeLookupTable.put("friend_joined", Memo.MemoType.FRIENDS_JOINED);
        mMemoTypeLookupTable.put("thx_sent", Memo.MemoType.THANKS_SENT);
        mMemoTypeLookupTable.put("recording_finished", Memo.MemoType.RECORDING_FINISHED);
        mMemoTypeLookupTable.put("recording_sent", Memo.MemoType.RECORDING_SENT);
    }
    
    public Memo.MemoType lookupMemoType(String type) {
        Memo.MemoType t = Memo.MemoType.UNKNOWN;
        if (mMemoTypeLookupTable.containsKey(type)) {
            t = mMemoTypeLookupTable.get(type);
        }
        return t;
    }
}
