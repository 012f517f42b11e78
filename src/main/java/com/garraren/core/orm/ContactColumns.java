/*
 * Holds the Contacts table column names, plus the BaseColumns id, used by contact queries and
 * inserts.
 */
package com.garraren.core.orm;

import android.provider.BaseColumns;

public final class ContactColumns implements BaseColumns
{
    public static final String TYPE = "type";
    public static final String CONTACT_ID = "contact_id";
    public static final String NAME = "name";

    protected ContactColumns()
    {
        // can't instantiate me
    }
}
