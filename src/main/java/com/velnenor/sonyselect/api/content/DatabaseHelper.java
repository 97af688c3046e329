/*
 * Creates and rebuilds the local SQLite storefront database whose table and column names come from
 * Contract. Each open-helper callback (create, upgrade, downgrade) calls reset, which in one
 * transaction drops every table, view and trigger found in sqlite_master and then runs
 * setupDatabase, so a version change discards stored data instead of migrating it. setupDatabase
 * creates five tables plus triggers: updating a list row restamps its last_sync, deleting a
 * channel removes its list mappings and any list left unmapped, and deleting a list removes its
 * mappings and any item no longer in a list.
 */
package com.velnenor.sonyselect.api.content;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.sonyselect.api.content.Contract.ChannelTable;
import com.velnenor.sonyselect.api.content.Contract.ItemListMap;
import com.velnenor.sonyselect.api.content.Contract.ItemTable;
import com.velnenor.sonyselect.api.content.Contract.ListChannelMap;
import com.velnenor.sonyselect.api.content.Contract.ListTable;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "storefront.db";

    /**
     * Raising or lowering this number makes the open helper call onUpgrade or onDowngrade, which
     * wipes and recreates all stored content.
     */
    private static final int VERSION = 50;

    private static final String LOG_TAG = "StorefrontDatabaseHelper";

    /**
     * SQL expression for the current Unix time in seconds, used both as the default for last_sync
     * and by the update trigger, so both use the same time base.
     */
    public static final String SYNC_TIME = "strftime('%s', 'now')";

    DatabaseHelper(final Context context) {
        super(context, NAME, null, VERSION);
    }

    private void clearDatabase(final SQLiteDatabase db) throws SQLException {
        // The three object types are bound as query arguments, so every table, view and trigger in
        // the schema is listed for dropping.
        final String sql =
            "SELECT type, name FROM sqlite_master WHERE type IN (?, ?, ?)";
        final String[] args = new String[] {"table", "view", "trigger" };

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            Log.d(LOG_TAG, "CURSOR: Opening for clearing database.");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    // IF EXISTS is needed because dropping a table also drops its triggers in
                    // SQLite, so a trigger row read later may name an object that is already gone.
                    db.execSQL("DROP " + type + " IF EXISTS " + name);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // Because the exception is swallowed here, reset still runs setupDatabase after a
            // partial clear; a CREATE TABLE on a table that still exists then throws, reset
            // catches that, and the transaction rolls back.
            Log.e(LOG_TAG, "Failed clearing database. ", e);
        } finally {
            Log.d(LOG_TAG, "CURSOR: Closing after clearing database.");
            // Runs on every path, so the sqlite_master cursor is released even when a DROP fails.
            Utils.closeSilently(cursor);
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        reset(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(LOG_TAG, "Upgrading database from v." + oldVersion + " to v." + newVersion);

        // Tables are not migrated; the database is dropped and rebuilt.
        reset(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.d(LOG_TAG, "Downgrading database from v." + oldVersion + " to v." + newVersion);

        // The database is dropped and rebuilt.
        reset(db);
    }

    /**
     * setTransactionSuccessful is reached only if clearing and setup both finish; otherwise
     * endTransaction rolls back every drop and create together. Exceptions are logged at debug
     * level and not rethrown, so callers cannot tell a failed reset from a successful one.
     */
    void reset(final SQLiteDatabase db) {
        try {
            db.beginTransaction();
            clearDatabase(db);
            setupDatabase(db);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.d(LOG_TAG, "IGNORING SQL EXCEPTION:", e);
        } finally {
            db.endTransaction();
        }
    }

    private void setupDatabase(final SQLiteDatabase db) throws SQLException {

        db.execSQL("CREATE TABLE " + ChannelTable.NAME + " ("
                + ChannelTable.Column.ID + " INTEGER PRIMARY KEY, "
                + ChannelTable.Column.NAME + " TEXT, "
                + ChannelTable.Column.ETAG + " TEXT"
                + ")");

        // Defaults: max_age 600, last_sync the creation time, and status 'ready', so a row
        // inserted with only key and title still has valid sync fields.
        db.execSQL("CREATE TABLE " + ListTable.NAME + " ("
                + ListTable.Column.ID + " INTEGER PRIMARY KEY, "
                + ListTable.Column.KEY + " TEXT, "
                + ListTable.Column.TITLE + " TEXT, "
                + ListTable.Column.TRACKING_NAME + " TEXT, "
                + ListTable.Column.ETAG + " TEXT, "
                + ListTable.Column.TYPES + " TEXT, "
                + ListTable.Column.MAX_AGE + " INTEGER NOT NULL DEFAULT 600, "
                + ListTable.Column.LAST_SYNC + " INTEGER NOT NULL DEFAULT (" + SYNC_TIME + "), "
                + ListTable.Column.STATUS + " TEXT DEFAULT 'ready'"
                + ")");

        db.execSQL("CREATE TABLE " + ItemTable.NAME + " ("
                + ItemTable.Column.ID + " INTEGER PRIMARY KEY, "
                + ItemTable.Column.TYPE + " TEXT, "
                + ItemTable.Column.CONTENT + " TEXT"
                + ")");

        // Neither map table has a key or uniqueness constraint, so the same pair can be inserted
        // twice; display_order defaults to 1000 when no order is given.
        db.execSQL("CREATE TABLE " + ListChannelMap.NAME + " ("
                + ListChannelMap.Column.CHANNEL_ID + " INTEGER, "
                + ListChannelMap.Column.LIST_ID + " INTEGER, "
                + ListChannelMap.Column.DISPLAY_ORDER + " INTEGER NOT NULL DEFAULT 1000"
                + ")");

        db.execSQL("CREATE TABLE " + ItemListMap.NAME + " ("
                + ItemListMap.Column.LIST_ID + " INTEGER, "
                + ItemListMap.Column.ITEM_ID + " INTEGER, "
                + ItemListMap.Column.DISPLAY_ORDER + " INTEGER NOT NULL DEFAULT 1000"
                + ")");

        // Update triggers
        db.execSQL("CREATE TRIGGER trigger_update_list AFTER UPDATE ON "
                + ListTable.NAME + " BEGIN "
                + "UPDATE " + ListTable.NAME
                + "  SET " + ListTable.Column.LAST_SYNC + " = " + SYNC_TIME
                + "  WHERE " + ListTable.Column.ID + " = OLD." + ListTable.Column.ID + "; "
                + "END");

        // Delete triggers
        db.execSQL("CREATE TRIGGER trigger_delete_channel AFTER DELETE ON "
                + ChannelTable.NAME + " BEGIN "
                + "DELETE FROM " + ListChannelMap.NAME
                + "  WHERE " + ListChannelMap.Column.CHANNEL_ID + " = OLD." + ChannelTable.Column.ID
                + "; "
                + "DELETE FROM " + ListTable.NAME
                + "  WHERE " + ListTable.Column.ID + " NOT IN "
                + " (SELECT DISTINCT " + ListChannelMap.Column.LIST_ID
                + " FROM " + ListChannelMap.NAME + "); "
                + "END");

        // The item cleanup runs after this list's item mappings are removed, so an item shared
        // with another list survives, while an item that was only in this list is deleted.
        db.execSQL("CREATE TRIGGER trigger_delete_list AFTER DELETE ON "
                + ListTable.NAME + " BEGIN "
                + "DELETE FROM " + ListChannelMap.NAME
                + " WHERE " + ListChannelMap.Column.LIST_ID + " = OLD." + ListTable.Column.ID + "; "
                + "DELETE FROM " + ItemListMap.NAME
                + "  WHERE " + ItemListMap.Column.LIST_ID + " = OLD." + ListTable.Column.ID + "; "
                + "DELETE FROM " + ItemTable.NAME
                + "  WHERE " + ItemTable.Column.ID + " NOT IN "
                + " (SELECT DISTINCT " + ItemListMap.Column.ITEM_ID
                + " FROM " + ItemListMap.NAME + "); "
                + "END");
    }
}
