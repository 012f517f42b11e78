/*
 * Exposes the tables of DataOpenHelper through content URIs, one per table, mapping each URI to
 * its table with a UriMatcher and running query, insert, update and delete on the helper's
 * database. Each write notifies observers of the URI it was given, and query registers that same
 * URI on the returned cursor, so cursors on a table URI see changes after writes through this
 * provider. The system-created instance records itself in a static field, which gives direct
 * access to the database and to the bulk wipe.
 */
package com.garraren.core.orm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.garraren.core.CoreApp;

public class DataProvider extends ContentProvider
{
    private final static String TAG = "Spool" + DataProvider.class.getSimpleName();

    /** Authority of this provider */
    private static final String AUTHORITY = "com.garraren.core.orm.DataProvider";
    /** Access pattern for the Provider */
    private static final String BASE_URI = "content://" + AUTHORITY + "/";
    /** Method of accessing the table within the SQLite database using the DataProvider */
    public static final Uri RECORDING_URI = Uri.parse(BASE_URI + DataOpenHelper.RECORDING_TABLE);
    /**
     * Each URI is BASE_URI followed by the table name, which must match the name registered with
     * sURIMatcher below.
     */
    public static final Uri ACTION_URI = Uri.parse(BASE_URI + DataOpenHelper.ACTION_TABLE);
    public static final Uri MEMO_URI = Uri.parse(BASE_URI + DataOpenHelper.MEMO_TABLE);
    public static final Uri CONTACT_URI = Uri.parse(BASE_URI + DataOpenHelper.CONTACT_TABLE);

    // Singleton provider
    private static DataProvider sProvider;

    /** Database conduit. */
    private DataOpenHelper mDataOpenHelper;

    // UriMatcher stuff
    private static final int RECORDING = 1;
    /**
     * Match codes must differ from each other and from UriMatcher.NO_MATCH, which match returns
     * for any other URI.
     */
    private static final int ACTION = 2;
    private static final int MEMO = 3;
    private static final int CONTACT = 4;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Register a match code for each table.
    static {
        // Only the bare table path is registered. A URI with a row id appended, like the one
        // insert returns, does not match, and every operation given it throws
        // IllegalArgumentException.
        sURIMatcher.addURI(AUTHORITY, DataOpenHelper.RECORDING_TABLE, RECORDING);
        sURIMatcher.addURI(AUTHORITY, DataOpenHelper.ACTION_TABLE, ACTION);
        sURIMatcher.addURI(AUTHORITY, DataOpenHelper.MEMO_TABLE, MEMO);
        sURIMatcher.addURI(AUTHORITY, DataOpenHelper.CONTACT_TABLE, CONTACT);
    }

    //---------------------------------------------------------------------------------------------

    public DataProvider() {
        super();

        // The last instance constructed is the one stored; getInstance returns null until a
        // provider has been constructed.
        sProvider = this;
    }

    public static DataProvider getInstance() {
        return sProvider;
    }

    //---------------------------------------------------------------------------------------------
    // DATA ACCESSORS

    @Override
    public boolean onCreate()
    {
        // Initialize DB.
        mDataOpenHelper = new DataOpenHelper(getContext(), CoreApp.getInstance().getAppVersionNumber());

        // The database is not opened here, only on the first getReadableDatabase or
        // getWritableDatabase call. The app version number doubles as the schema version, so each
        // raised version number triggers onUpgrade.
        return true;
    }

    /**
     * Used to access DataOpenHelper's writable database.
     *
     * @return Writable database.
     */
    public SQLiteDatabase getWritableDatabase() {
        // Callers get the provider's own database, but writes through it bypass URI matching and
        // notification, so observers refresh only if the caller calls notifyChange.
        return mDataOpenHelper.getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = sURIMatcher.match(uri);

        // Enable querying any table.

        switch (uriType) {
            case RECORDING:
                queryBuilder.setTables(DataOpenHelper.RECORDING_TABLE);
                break;
            case ACTION:
                queryBuilder.setTables(DataOpenHelper.ACTION_TABLE);
                break;
            case MEMO:
                queryBuilder.setTables(DataOpenHelper.MEMO_TABLE);
                break;
            case CONTACT:
                queryBuilder.setTables(DataOpenHelper.CONTACT_TABLE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // groupBy and having are null. Each ? in selection is bound from selectionArgs in order.
        Cursor cursor = queryBuilder.query(
                mDataOpenHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);

        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted;
        int uriType = sURIMatcher.match(uri);
        // A null selection deletes every row of the table, which deleteAllUserData relies on.
        SQLiteDatabase sqlDB = mDataOpenHelper.getWritableDatabase();

        switch (uriType) {
            case RECORDING:
                rowsDeleted = sqlDB.delete(DataOpenHelper.RECORDING_TABLE, selection, selectionArgs);
                break;
            case ACTION:
                rowsDeleted = sqlDB.delete(DataOpenHelper.ACTION_TABLE, selection, selectionArgs);
                break;
            case MEMO:
                rowsDeleted = sqlDB.delete(DataOpenHelper.MEMO_TABLE, selection, selectionArgs);
                break;
            case CONTACT:
                rowsDeleted = sqlDB.delete(DataOpenHelper.CONTACT_TABLE, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown or Invalid URI " + uri);
        }
        // Observers are notified even when rowsDeleted is 0.
        notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Returns null for every URI, so no MIME type is available from this provider.
     */
    @Override
    public String getType(Uri uri) {
        // MIME types are not provided.
        return null;
    }

    @SuppressWarnings("resource")
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDataOpenHelper.getWritableDatabase();
        long id;

        switch (uriType) {
            case RECORDING:
                id = sqlDB.insert(DataOpenHelper.RECORDING_TABLE, null, values);
                break;
            case ACTION:
                id = sqlDB.insert(DataOpenHelper.ACTION_TABLE, null, values);
                break;
            case MEMO:
                id = sqlDB.insert(DataOpenHelper.MEMO_TABLE, null, values);
                break;
            case CONTACT:
                id = sqlDB.insert(DataOpenHelper.CONTACT_TABLE, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // SQLiteDatabase.insert returns -1 on failure, such as a repeated type and contact_id pair
        // in Contacts, and that becomes an SQLException here. On success, row 5 of Memos yields
        // MEMO_URI with /5 appended.
        if (id > 0) {
            returnUri = ContentUris.withAppendedId(uri, id);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Observers are notified on the table URI, not the returned row URI.
        notifyChange(uri, null);
        return returnUri;
    }

    // Returns the number of affected rows.
    @SuppressWarnings("resource")
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mDataOpenHelper.getWritableDatabase();

        switch (uriType) {
            case RECORDING:
                rowsUpdated = sqlDB.update(DataOpenHelper.RECORDING_TABLE, values, selection, selectionArgs);
                break;
            case ACTION:
                rowsUpdated = sqlDB.update(DataOpenHelper.ACTION_TABLE, values, selection, selectionArgs);
                break;
            case MEMO:
                rowsUpdated = sqlDB.update(DataOpenHelper.MEMO_TABLE, values, selection, selectionArgs);
                break;
            case CONTACT:
                rowsUpdated = sqlDB.update(DataOpenHelper.CONTACT_TABLE, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // Observers are notified whatever rowsUpdated is, including 0.
        notifyChange(uri, null);
        return rowsUpdated;
    }

    //---------------------------------------------------------------------------------------------
    // NOTIFICATION

    /**
     * Wrapper around {@link android.content.ContentResolver#notifyChange(android.net.Uri,
     * android.database.ContentObserver)} using this provider's context.
     *
     * @param uri URI to modify.
     * @param observer Observer that originated the change.
     */
    public void notifyChange(Uri uri, ContentObserver observer) {
        getContext().getContentResolver().notifyChange(uri, observer);
    }

    //---------------------------------------------------------------------------------------------

    public void deleteAllUserData() {
        // These deletes go through the app's ContentResolver rather than calling delete directly,
        // so each is routed by URI to the provider's delete and notifies that table's observers.
        // With a null selection every row goes, but the tables remain.
        CoreApp.getInstance().getContentResolver().delete(RECORDING_URI, null, null);
        CoreApp.getInstance().getContentResolver().delete(ACTION_URI, null, null);
        CoreApp.getInstance().getContentResolver().delete(MEMO_URI, null, null);
        CoreApp.getInstance().getContentResolver().delete(CONTACT_URI, null, null);
    }
}
