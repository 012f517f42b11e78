/*
 * Holds the column names of the Actions table, plus the BaseColumns id, for use in queries and
 * inserts.
 */
package com.garraren.core.orm;

import android.provider.BaseColumns;

public class ActionColumns implements BaseColumns
{
    public static final String NUMBER = "number";
    public static final String DATA = "data";
    public static final String DEFAULT_SORT_ORDER = "transaction_number ASC";

    protected ActionColumns()
    {
        // can't instantiate me!
    }
}
