package com.garraren.core.orm;

import android.provider.BaseColumns;

/**
 * These names must match the Memos columns declared in DataOpenHelper. _ID comes from BaseColumns.
 */
public final class MemoColumns implements BaseColumns
{
	/**
	 * This utility class cannot be instantiated
	 */
	protected MemoColumns() {
	}

	//----------------
	// DATABASE
	//----------------

	public static final String UUID = "uuid";
	/**
	 * The timestamp for when the memo was created
	 * <P>
	 * Type: INTEGER
	 * </P>
	 */
	public static final String CREATED_AT = "created_at";
	/**
	 * The type is stored as an integer and defaults to 0.
	 */
	public static final String TYPE = "type";

	public static final String DATA = "data";

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = CREATED_AT + " DESC";
}
