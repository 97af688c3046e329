package com.velnenor.sonyselect.api.content;

import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * Immutable value object containing transport info about a list.
 */
public final class ItemListInfo {

    public static final int DEFAULT_MAX_AGE = 600;

    final boolean valid;

    public final String eTag;
    public final String key;
    public final long id;
    public final long lastSyncEpoch;
    public final long maxAge;
    public final String trackingName;
    public final String status;
    public final String title;
    public final String types;

    /**
     * A constructor that will make the instance identify itself as valid or invalid.
     * Primarily meant to be used for its invalid instances.
     * @param valid whether or not this instance should identify itself as valid.
     */
    public ItemListInfo(final boolean valid) {
        eTag = null;
        id = -1L;
        key = null;
        lastSyncEpoch = System.currentTimeMillis() / 1000L;
        maxAge = 0;
        trackingName = null;
        status = null;
        title = null;
        types = null;
        this.valid = valid;
    }

    /**
     * Constructor for ItemListInfo.
     * @param maxAge  How old info can be before we consider it stale
     * @param key  Unique key used to identify the list on the server
     * @param trackingName  Tracking label used for analytics
     * @param title  User displayed title
     * @param types  Types
     */
    public ItemListInfo( final long maxAge,
                         final String key,
                         final String trackingName,
                         final String title,
                         final String types) {

        eTag = null;
        id = -1L;
        this.key = key;
        lastSyncEpoch = System.currentTimeMillis() / 1000L;
        this.maxAge = maxAge;
        this.trackingName = trackingName;
        status = null;
        this.title = title;
        this.types = types;
        valid = true;
    }

    ItemListInfo(final Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            valid = false;
            types = null;
            title = null;
            status = null;
            trackingName = null;
            key = null;
            eTag = null;
            lastSyncEpoch = System.currentTimeMillis() / 1000L;
            maxAge = DEFAULT_MAX_AGE;
            id = -1L;
        } else {
            valid = true;
            final int etag_colIdx = cursor.getColumnIndex("etag");
            eTag = (etag_colIdx >= 0) ? cursor.getString(etag_colIdx) : null;

            final int id_colIdx = cursor.getColumnIndex(BaseColumns._ID);
            id = (id_colIdx >= 0) ? cursor.getLong(id_colIdx) : -1L;

            final int key_colIdx = cursor.getColumnIndex("key");
            key = (key_colIdx >= 0) ? cursor.getString(key_colIdx) : null;

            final int last_sync_colIdx = cursor.getColumnIndex("last_sync");
            lastSyncEpoch = (last_sync_colIdx >= 0)
                    ? cursor.getLong(last_sync_colIdx)
                    : System.currentTimeMillis() / 1000L;

            final int max_age_colIdx = cursor.getColumnIndex("max_age");
            maxAge = (max_age_colIdx >= 0) ? cursor.getLong(max_age_colIdx) : DEFAULT_MAX_AGE;

            final int trackingName_colIdx
                    = cursor.getColumnIndex("tracking_name");
            trackingName =
                    (trackingName_colIdx >= 0) ? cursor.getString(trackingName_colIdx) : null;

            final int status_colIdx = cursor.getColumnIndex("status");
            status = (status_colIdx >= 0) ? cursor.getString(status_colIdx) : null;

            final int title_colIdx = cursor.getColumnIndex("title");
            title = (title_colIdx >= 0) ? cursor.getString(title_colIdx) : null;

            final int types_colIdx = cursor.getColumnIndex("types");
            types = (types_colIdx >= 0) ? cursor.getString(types_colIdx) : null;
        }
    }
}
