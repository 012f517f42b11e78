/*
 * Declares a versioned SQLite schema in code and applies it when Android creates or upgrades the
 * database. The constructor fills mTableList with one DbTable per table, and each table holds
 * DbColumn entries that are live from a created version up to, but not including, a deprecated
 * version. onCreate builds every table live at the current version. Inside a transaction,
 * onUpgrade drops deprecated tables, migrates existing ones through a temporary copy that keeps
 * only columns live in both versions, and creates tables new to the version, then notifies the
 * app. The constructor's version both selects the schema and is the version SQLiteOpenHelper
 * compares against the stored one.
 */
package com.garraren.core.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garraren.core.CoreApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Object manager for a database.
 */
public class DataOpenHelper extends SQLiteOpenHelper
{
	public static final String TAG = "Spool" + DataOpenHelper.class.getSimpleName();

	// these are the names of your local DB tables
	public static final String DATABASE_NAME = "SpoolObjects.db";
	/**
	 * These names are used as SQL table names here and as URI path segments in DataProvider.
	 */
	public static final String RECORDING_TABLE = "Recordings";
	public static final String MEMO_TABLE = "Memos";
	public static final String ACTION_TABLE = "Actions";
	public static final String CONTACT_TABLE = "Contacts";

	// database schema
	public final ArrayList<DbTable> mTableList = new ArrayList<DbTable>();

	// deprecation version for tables and columns that are still in use
	private static final int NOT_DEPRECATED = 1000000;

	// the latest version of the current database - this determines which tables and columns are created
	private final int mDbVersion;

	//---------------------------------------------------------------------------------------------

	// creation
	public DataOpenHelper(Context context, int dbVersion) {
		// SQLiteOpenHelper opens the file lazily: onCreate or onUpgrade runs on the first
		// getReadableDatabase or getWritableDatabase call, after comparing dbVersion with the
		// version stored in the database.
		super(context, DATABASE_NAME, null, dbVersion);

		mDbVersion = dbVersion;

		// loads the table column definitions
		loadRecordingColumns();
		// The order of these calls is the order in which onCreate and onUpgrade visit the tables.
		loadActionColumns();
		loadMemoColumns();
		loadContactColumns();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables outside their version window are skipped inside create. Every table here is
		// created at 99, so a dbVersion below 99 creates nothing.
		for(DbTable table : mTableList) {
			table.create(db, mDbVersion);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// If any table throws, endTransaction runs without setTransactionSuccessful and rolls back
		// every table's changes together.
		db.beginTransaction();

		try {
			// Upgrade each table
			for(DbTable table : mTableList) {
				table.upgrade(db, oldVersion, newVersion);
			}

			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			// This runs in finally, so the app hook fires with the old and new versions even when
			// a table upgrade threw; the exception still propagates afterwards.
			CoreApp.getInstance().onAppUpgrade(oldVersion, newVersion);
		}
	}

	/**
	 * Recordings is keyed by its TEXT uuid through a column-level PRIMARY KEY, while the other
	 * tables declare their key as table metadata.
	 */
	private void loadRecordingColumns() {
		ArrayList<DbColumn> columns = new ArrayList<DbColumn>();

		// _id has no PRIMARY KEY, so it is an ordinary nullable integer rather than the rowid
		// alias, and inserts leave it null unless a value is given.
		columns.add(new DbColumn("_id", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED));
		columns.add(new DbColumn("uuid", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED, "PRIMARY KEY"));
		columns.add(new DbColumn("db_version", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("log_synced_at", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("created_at", DbColumn.DataType.INTEGER_LONG, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("recording_title", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED));
		columns.add(new DbColumn("source_domain", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED));
		columns.add(new DbColumn("status", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("cache_status", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("total_content_length", DbColumn.DataType.INTEGER_LONG, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("total_downloaded_length", DbColumn.DataType.INTEGER_LONG, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("archived_at", DbColumn.DataType.INTEGER_LONG, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("favorited_at", DbColumn.DataType.INTEGER_LONG, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("view_progress", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("data", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED));

		// Column windows are checked separately from the table's. A column added later with
		// created version 150 is absent from the 149 schema, so an upgrade from 149 to 150 copies
		// the other columns and the new one gets its DEFAULT or null.
		mTableList.add(new DbTable(RECORDING_TABLE, columns, 99, NOT_DEPRECATED));
	}

	private void loadActionColumns()
	{
		ArrayList<DbColumn> columns = new ArrayList<DbColumn>();

		columns.add(new DbColumn("_id", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED));
		columns.add(new DbColumn("number", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("data", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED));


		// The table key follows the column list, producing CREATE TABLE Actions (_id INTEGER_INT,
		// number INTEGER_INT DEFAULT 0, data TEXT, PRIMARY KEY (number));
		mTableList.add(new DbTable(ACTION_TABLE, columns, 99, NOT_DEPRECATED, "PRIMARY KEY (number)"));
	}

	private void loadMemoColumns()
	{
		ArrayList<DbColumn> columns = new ArrayList<DbColumn>();

		columns.add(new DbColumn("_id", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED));
		// Here uuid is an INTEGER_LONG and the table's key, unlike the TEXT uuid of Recordings.
		columns.add(new DbColumn("uuid", DbColumn.DataType.INTEGER_LONG, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("created_at", DbColumn.DataType.INTEGER_LONG, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("type", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("data", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED));

		mTableList.add(new DbTable(MEMO_TABLE, columns, 99, NOT_DEPRECATED, "PRIMARY KEY (uuid)"));
	}

	private void loadContactColumns()
	{
		ArrayList<DbColumn> columns = new ArrayList<DbColumn>();

		columns.add(new DbColumn("_id", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED));
		columns.add(new DbColumn("type", DbColumn.DataType.INTEGER_INT, 99, NOT_DEPRECATED, "DEFAULT 0"));
		columns.add(new DbColumn("contact_id", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED));
		columns.add(new DbColumn("name", DbColumn.DataType.TEXT, 99, NOT_DEPRECATED));

		// This composite key makes a contact unique per type and contact_id pair, so inserting the
		// same pair twice fails.
		mTableList.add(new DbTable(CONTACT_TABLE, columns, 99, NOT_DEPRECATED, "PRIMARY KEY (type, contact_id)"));
	}


	//---------------------------------------------------------------------------------------------
	// DYNAMIC CLASSES

	// these classes assist in table creation, deprecation, and synchronization

	public static class DbTable
	{
		// properties
		public String mTableName = null;
		/**
		 * The table exists at version v only when mVersionCreated <= v < mVersionDeprecated.
		 */
		public int mVersionCreated = 0;
		public int mVersionDeprecated = 0;
		public ArrayList<DbColumn> mColumns = new ArrayList<DbColumn>();
		/**
		 * This is table-level SQL appended after the column declarations in CREATE TABLE, or null
		 * for none.
		 */
		public String mMetaData = null;

		public DbTable(String tableName, ArrayList<DbColumn> columns, int versionCreated, int versionDeprecated) {
			mTableName = tableName;
			mVersionCreated = versionCreated;
			mVersionDeprecated = versionDeprecated;
			mColumns = columns;
			mMetaData = null;
		}

		public DbTable(String tableName, ArrayList<DbColumn> columns, int versionCreated, int versionDeprecated, String metaData) {
			mTableName = tableName;
			mVersionCreated = versionCreated;
			mVersionDeprecated = versionDeprecated;
			mColumns = columns;
			mMetaData = metaData;
		}

		// Data handling

		public void create(SQLiteDatabase db, int dbVersion) {
			// If required, create table
			if(mVersionCreated <= dbVersion && dbVersion < mVersionDeprecated) {
				createTable(db, mTableName, dbVersion, mMetaData);
			}
		}

		/**
		 * Picks one action per table from the two versions. With created 99 and deprecated
		 * 1000000, going from 98 to 100 creates the table and going from 99 to 100 migrates it.
		 * Any newVersion at or above 1000000 drops it, whatever oldVersion was, because that test
		 * comes first.
		 */
		public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// If deprecated, drop table
			if(newVersion >= mVersionDeprecated) {
				dropTable(db, mTableName);
			}

			// If existing table, upgrade
			else if(mVersionCreated <= oldVersion) {
				upgradeTable(db, oldVersion, newVersion);
			}

			// If new table, create
			else {
				createTable(db, mTableName, newVersion, mMetaData);
			}

			if (CoreApp.canLog()) {Log.i(TAG, "Upgraded database table: " + mTableName);}
		}

		// Implementers

		// CRUD implementers
		protected void createTable(SQLiteDatabase db, String table, int dbVersion, String metaData)
		{
			// Dropping first makes createTable destructive: it discards any rows already in the
			// table, so upgradeTable calls it on the real table only after copying the rows out.
			dropTable(db, table);
			String createSQL;
			if (metaData == null) {
				createSQL = String.format("CREATE TABLE %s (%s);", table, getSQLDeclarationForColumns(dbVersion));
			}
			else {
				createSQL = String.format("CREATE TABLE %s (%s, %s);", table, getSQLDeclarationForColumns(dbVersion), metaData);
			}
			db.execSQL(createSQL);
		}

		protected void dropTable(SQLiteDatabase db, String table)
		{
			// IF EXISTS turns a drop of an absent table into a no-op, which createTable needs the
			// first time a table is built.
			String dropSQL = String.format("DROP TABLE IF EXISTS %s", table);
			db.execSQL(dropSQL);
		}

		// Upgrades the table by first copying the table to a duplicate, dropping(and recreating) the table, and loading the data.
		protected void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// get column names (for columns present in both the old and the new version)
			HashMap<String, DbColumn> columnNameMap = getColumnNamesOverlapMap(newVersion, oldVersion);
			// Only columns live in both versions are read and written back. Columns dropped in
			// newVersion lose their data, and columns added get their DEFAULT or null. Key order
			// in the projection is unspecified, but loadTable matches values by name.
			String[] columnNames = new String[columnNameMap.size()];
			columnNameMap.keySet().toArray(columnNames);

			// query for all data from old version
			Cursor dataOld = db.query(mTableName, columnNames, null, null, null, null, null);

			// create temp table with old data
			createTable(db, "copy" + mTableName, oldVersion, mMetaData);
			// The copy uses the old column set and the same table metadata. SQLiteDatabase.insert
			// returns -1 rather than throwing, so any row the key rejects is skipped silently.
			loadTable(db, dataOld, columnNameMap, "copy" + mTableName);

			// drop old table
			dropTable(db, mTableName);
			// loadTable has already walked the whole cursor, so closing it after the drop loses
			// nothing.
			dataOld.close();

			// query for all data from temp table
			Cursor dataNew = db.query("copy" + mTableName, columnNames, null, null, null, null, null);

			// create new table with new data
			createTable(db, mTableName, newVersion, mMetaData);
			// Rows come back from the copy with the same projection and go into the table rebuilt
			// with newVersion's columns.
			loadTable(db, dataNew, columnNameMap, mTableName);

			// drop temp table
			dropTable(db, "copy" + mTableName);
			dataNew.close();
		}

		// Loads data from Cursor data into table.
		protected void loadTable(SQLiteDatabase db, Cursor data, HashMap<String, DbColumn> columnNameMap, String tableName)
		{
			// One ContentValues is reused and cleared for each row, so no value carries over from
			// the previous row. On an empty cursor, moveToFirst fails and isAfterLast is already
			// true, so nothing is inserted.
			ContentValues values = new ContentValues();
			data.moveToFirst();
			while(!data.isAfterLast()) {
				// clear values
				values.clear();

				// initialize values of the object
				for(int i = 0; i < data.getColumnCount(); i++) {
					String columnName = data.getColumnName(i);
					// Every cursor column is a key of the map because the cursor was projected
					// from those keys; a name missing from it would make get return null and this
					// dereference throw.
					DbColumn.DataType columnDataType = columnNameMap.get(columnName).mColType;
					switch(columnDataType)
					{
						case INTEGER_SHORT: values.put(columnName, data.getShort(i)); break;
						case INTEGER_INT: values.put(columnName, data.getInt(i)); break;
						case INTEGER_LONG: values.put(columnName, data.getLong(i)); break;
						case TEXT: values.put(columnName, data.getString(i)); break;
						case REAL_FLOAT: values.put(columnName, data.getFloat(i)); break;
						case REAL_DOUBLE: values.put(columnName, data.getDouble(i)); break;
						case BLOB: values.put(columnName, data.getBlob(i)); break;
					}
				}

				// put the object in the database
				db.insert(tableName, null, values);

				// move to next record
				data.moveToNext();
			}
		}

		// Utilities
		// returns a string of column declarations with the given version (for creating and initializing tables)
		// The trailing delimiter is removed at the end.
		protected String getSQLDeclarationForColumns(int dbVersion)
		{
			// Builds the comma-separated declarations of columns live at dbVersion; each is
			// followed by the delimiter, and the final substring strips the last one. With _id and
			// data live, "_id INTEGER_INT, data TEXT, " becomes "_id INTEGER_INT, data TEXT". At
			// least one column must be live, since with none the substring end is -2 and it
			// throws.
			String columnDeclarationString = "";
			String delimiter = ", ";
			for(int i = 0; i < mColumns.size(); i++) {
				if(mColumns.get(i).mVersionCreated <= dbVersion && dbVersion < mColumns.get(i).mVersionDeprecated) {
					columnDeclarationString += mColumns.get(i).getSQLDeclaration() + delimiter;
				}
			}

			return columnDeclarationString.substring(0, columnDeclarationString.length() - delimiter.length());
		}

		/**
		 * newVersion comes first here, the reverse of upgradeTable's order. Names must be live in
		 * both versions, but the DbColumn kept is the newVersion definition, so loadTable reads
		 * each value with the new type's getter.
		 */
		protected HashMap<String, DbColumn> getColumnNamesOverlapMap(int newVersion, int oldVersion)
		{
			// Map version numbers to their column names
			HashMap<String, DbColumn> oldColumnNamesMap = getColumnNamesMap(oldVersion);
			HashMap<String, DbColumn> newColumnNamesMap = getColumnNamesMap(newVersion);
			HashMap<String, DbColumn> overlapColumnMap = new HashMap<String, DbColumn>();

			// add column names that are present in both versions
			Iterator<DbColumn> iter = newColumnNamesMap.values().iterator();
			while(iter.hasNext()) {
				DbColumn col = iter.next();
				if(oldColumnNamesMap.containsKey(col.mColName)) {
					overlapColumnMap.put(col.mColName, col);
				}
			}

			return overlapColumnMap;
		}

		/**
		 * If two entries share a name and are both live at dbVersion, the later one in mColumns
		 * replaces the earlier one in the map.
		 */
		protected HashMap<String, DbColumn> getColumnNamesMap(int dbVersion)
		{
			HashMap<String, DbColumn> columnNamesMap = new HashMap<String, DbColumn>();
			for(int i = 0; i < mColumns.size(); i++) {
				DbColumn column = mColumns.get(i);
				if(column.mVersionCreated <= dbVersion && dbVersion < column.mVersionDeprecated) {
					columnNamesMap.put(column.mColName, column);
				}
			}
			return columnNamesMap;
		}
	}

	/**
	 * Describes one column: its SQL type, a version window read the same way as DbTable's, and
	 * optional trailing SQL such as DEFAULT 0 or PRIMARY KEY.
	 */
	public static class DbColumn
	{
		// enumerations
		public enum DataType
		{
			INTEGER_SHORT, INTEGER_INT, INTEGER_LONG, TEXT, REAL_FLOAT, REAL_DOUBLE, BLOB;
		}

		// properties
		public String mColName = "";
		public DataType mColType = DataType.TEXT;
		/**
		 * These are boxed Integers that the window comparisons unbox; the constructors set them
		 * from int arguments.
		 */
		public Integer mVersionCreated = 0;
		public Integer mVersionDeprecated = 0;
		public String mMetaData = null;

		public DbColumn(String colName, DataType colType, int versionCreated, int versionDeprecated) {
			mColName = colName;
			mColType = colType;
			mVersionCreated = versionCreated;
			mVersionDeprecated = versionDeprecated;
			mMetaData = null;
		}

		public DbColumn(String colName, DataType colType, int versionCreated, int versionDeprecated, String metaData) {
			mColName = colName;
			mColType = colType;
			mVersionCreated = versionCreated;
			mVersionDeprecated = versionDeprecated;
			mMetaData = metaData;
		}

		// returns the SQL declaration string (for use in CREATE TABLE)

		public String getSQLDeclaration()
		{
			String declaration;

			if (mMetaData == null) { // only include metadata if it exists
				// The enum name is the SQL type, and SQLite takes affinity from substrings:
				// INTEGER_* gets INTEGER, TEXT gets TEXT, REAL_* gets REAL and BLOB gets BLOB.
				declaration = String.format("%s %s", mColName, mColType.toString());
			}
			else {
				// For example, this gives uuid TEXT PRIMARY KEY.
				declaration = String.format("%s %s %s", mColName, mColType.toString(), mMetaData);
			}

			return declaration;
		}
	}
}
