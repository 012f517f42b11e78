/*
 * Column names for the recordings table, with _ID and _COUNT inherited from BaseColumns and a
 * default ordering that lists the newest created_at first.
 */
package com.garraren.core.orm;

import android.provider.BaseColumns;

public class RecordingColumns implements BaseColumns {
    
    public static final String DB_VERSION="db_version";
    public static final String UUID="uuid";
    public static final String SOURCE_DOMAIN="source_domain";
    public static final String PAGE_TITLE="recording_title";
    public static final String CREATED_AT="created_at";
    public static final String RECORDING_STATUS="status";
    public static final String ARCHIVED_AT="archived_at";
    public static final String FAVORITED_AT="favorited_at";
    public static final String VIEW_PROGRESS="view_progress";
    public static final String TOTAL_CONTENT_LENGTH="total_content_length";
    public static final String TOTAL_DOWNLOADED_LENGTH="total_downloaded_length";
    public static final String LOG_SYNCED_AT="log_synced_at";
    public static final String CACHE_STATUS="cache_status";
    public static final String DATA="data";
    
    /**
     * Expands to "created_at DESC", newest first.
     */
    public static final String DEFAULT_SORT_ORDER = CREATED_AT+" DESC";
    
    /**
     * Only classes in this package and subclasses can create an instance; the class is used for
     * its constants.
     */
    protected RecordingColumns() {}
}
