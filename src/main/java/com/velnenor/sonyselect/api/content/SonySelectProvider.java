/*
 * Serves lists, items and channels from one SQLite database through content URIs, with two mapping
 * tables that tie items to lists and lists to channels, each carrying a display order. A static
 * UriMatcher turns each incoming URI into a route code, and each ContentProvider method switches
 * on that code to pick a table, a key taken from the path, or a prebuilt join. The writable
 * database is opened once in onCreate and shared by all calls. Bulk item inserts and
 * list-with-channel inserts run inside transactions. Most writes notify the requested URI or the
 * generic list or channel URI, and returned cursors are registered on the requested URI.
 */
package com.velnenor.sonyselect.api.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Content provider for storing and retrieving lists, items and channels.
 *
 * @see Contract
 */
public class SonySelectProvider extends ContentProvider {

    /**
     * Built once in the static block; match returns UriMatcher.NO_MATCH for unknown URIs, which no
     * switch handles, so those calls return 0, null or Uri.EMPTY.
     */
    private static final UriMatcher URIMATCHER;

    /**
     * Route codes returned by URIMATCHER; each must be distinct, since every switch below
     * dispatches on them.
     */
    private static final int URIID_LIST = 1;
    private static final int URIID_LIST_WITH_KEY = 2;
    private static final int URIID_LISTS = 3;

    private static final int URIID_LISTS_NONEMPTY = 4;
    private static final int URIID_LISTS_FOR_CHANNEL = 5;
    private static final int URIID_LISTS_NONEMPTY_FOR_CHANNEL = 6;

    private static final int URIID_ITEM = 7;
    private static final int URIID_ITEMS = 8;
    private static final int URIID_ITEMS_FOR_LIST_ID = 9;

    private static final int URIID_ITEMS_FOR_CHANNEL_LISTORDER = 10;
    private static final int URIID_ITEMS_FOR_LIST_ID_SUBSET = 11;

    private static final int URIID_CHANNEL = 12;
    private static final int URIID_CHANNEL_WITH_NAME = 13;
    private static final int URIID_CHANNELS = 14;

    private static final int URIID_MAP_FOR_LISTCHANNEL = 15;

    private static final int URIID_RESET = 16;

    /**
     * A wildcard authority, so the routes match whatever authority the provider is registered
     * under; notification and result URIs are built from the incoming uri's authority.
     */
    private static final String AUTHORITY = "*";

    /**
     * Set in onCreate, which the platform runs before the other callbacks; every method below uses
     * db directly.
     */
    private DatabaseHelper databaseHelper;
    private SQLiteDatabase db;

    static {
        URIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URIMATCHER.addURI(AUTHORITY, "reset",                           URIID_RESET);

        URIMATCHER.addURI(AUTHORITY, "channel",                         URIID_CHANNELS);
        URIMATCHER.addURI(AUTHORITY, "channel/#",                       URIID_CHANNEL);
        URIMATCHER.addURI(AUTHORITY, "channel/key/*",                   URIID_CHANNEL_WITH_NAME);

        URIMATCHER.addURI(AUTHORITY, "list",                            URIID_LISTS);
        // # matches only digits, so "list/nonempty" and "list/key/..." never fall into this id
        // route.
        URIMATCHER.addURI(AUTHORITY, "list/#",                          URIID_LIST);
        URIMATCHER.addURI(AUTHORITY, "list/key/*",                      URIID_LIST_WITH_KEY);
        URIMATCHER.addURI(AUTHORITY, "list/channel/*",                  URIID_LISTS_FOR_CHANNEL);
        URIMATCHER.addURI(AUTHORITY, "list/nonempty",                   URIID_LISTS_NONEMPTY);
        URIMATCHER.addURI(AUTHORITY, "list/nonempty/channel/*",         URIID_LISTS_NONEMPTY_FOR_CHANNEL);

        URIMATCHER.addURI(AUTHORITY, "item",                            URIID_ITEMS);
        URIMATCHER.addURI(AUTHORITY, "item/#",                          URIID_ITEM);
        URIMATCHER.addURI(AUTHORITY, "item/list/#",                     URIID_ITEMS_FOR_LIST_ID);
        // Only URIs with all three numeric values in this exact order match; query reads the
        // values back from these path positions.
        URIMATCHER.addURI(AUTHORITY, "item/list/#/count/#/offset/#",    URIID_ITEMS_FOR_LIST_ID_SUBSET);
        URIMATCHER.addURI(AUTHORITY, "item/channel/*/list/#",           URIID_ITEMS_FOR_CHANNEL_LISTORDER);

        // Both wildcard segments are keys, not ids: the list key and the channel name, which
        // update resolves to ids with subqueries.
        URIMATCHER.addURI(AUTHORITY, "listchannelmap/list/*/channel/*", URIID_MAP_FOR_LISTCHANNEL);
    }

    /**
     * Inserts every item plus a map row linking it to listId, with display_order 0, 1, 2 and so on
     * in array order, all in one transaction so a failure midway leaves nothing written. An item
     * that already exists is ignored rather than replaced; if it carries an _ID, that id is used
     * for the map row. The count includes ignored items and ignored map rows, so it equals
     * items.length on success.
     */
    private int bulkInsertItemsForList(final String listId, final ContentValues[] items) {
        int insertCount = 0;
        try {
            db.beginTransaction();

            int displayOrder = 0;
            for (final ContentValues item : items) {
                long itemId = db.insertWithOnConflict("item", null, item, SQLiteDatabase.CONFLICT_IGNORE);
                if (itemId == -1 && item.containsKey(BaseColumns._ID)) {
                    itemId = item.getAsLong(BaseColumns._ID);
                }
                final ContentValues itemMap = new ContentValues();
                itemMap.put("list_id", listId);
                itemMap.put("item_id", itemId);
                itemMap.put("display_order", displayOrder++);
                db.insertWithOnConflict("itemlistmap", null, itemMap, SQLiteDatabase.CONFLICT_IGNORE);
                ++insertCount;
            }
            // Without this mark, endTransaction in the finally rolls back all inserts, which is
            // what happens when any insert throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return insertCount;
    }

    /** {@inheritDoc} */
    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] items) {

        // Only item/list/<id> supports bulk insert; any other URI inserts nothing and returns 0.
        int result = 0;

        switch (URIMATCHER.match(uri)) {
            case URIID_ITEMS_FOR_LIST_ID:
            {
                final String listId = uri.getLastPathSegment();
                result = bulkInsertItemsForList(listId, items);
                // Observers of this list's item URI are told once after the whole batch, not per
                // row.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {

        int result = 0;

        // Single-row deletes of lists and channels notify the generic collection URI, while
        // selection-based deletes notify the requested URI.
        switch (URIMATCHER.match(uri)) {
            case URIID_LIST_WITH_KEY:
            {
                result = db.delete("list",
                        "key" + "=?",
                        new String[] { uri.getLastPathSegment() } );

                final Uri allListsUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allListsUri, null);
            } break;

            case URIID_LIST:
            {
                result = db.delete("list",
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() } );

                final Uri allListsUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allListsUri, null);
            } break;

            case URIID_LISTS:
            {
                // selection and selectionArgs pass straight to SQLite, where a null selection
                // deletes every row in the table.
                result = db.delete("list",
                        selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_ITEM:
            {
                result = db.delete("item",
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() } );
            } break;

            case URIID_ITEMS:
            {
                result = db.delete("item",
                        selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_CHANNEL:
            {
                result = db.delete("channel",
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() } );

                final Uri allListsUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allListsUri, null);
            } break;

            case URIID_CHANNEL_WITH_NAME:
            {
                result = db.delete("channel",
                        "name" + "=?",
                        new String[] { uri.getLastPathSegment() } );

                final Uri allListsUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allListsUri, null);
            } break;

            case URIID_CHANNELS:
            {
                result = db.delete("channel",
                        selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_RESET:
            {
                // Delegates to the helper's reset on the shared database; the result is a fixed 1,
                // not a row count.
                databaseHelper.reset(db);
                result = 1;
            } break;

        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(final Uri uri) {

        String result = null;

        // Keyed and id routes report the single-row MIME type and the remaining routes of each
        // table the directory type; reset, listchannelmap and unmatched URIs yield null.
        switch (URIMATCHER.match(uri)) {
            case URIID_LIST:
            case URIID_LIST_WITH_KEY:
            {
                result = Contract.ListTable.MIME_ITEM;
            } break;

            case URIID_LISTS:
            case URIID_LISTS_FOR_CHANNEL:
            case URIID_LISTS_NONEMPTY_FOR_CHANNEL:
            case URIID_LISTS_NONEMPTY:
            {
                result = Contract.ListTable.MIME_DIR;
            } break;

            case URIID_ITEM:
            {
                result = Contract.ItemTable.MIME_ITEM;
            } break;

            case URIID_ITEMS_FOR_CHANNEL_LISTORDER:
            case URIID_ITEMS_FOR_LIST_ID:
            case URIID_ITEMS:
            case URIID_ITEMS_FOR_LIST_ID_SUBSET:
            {
                result = Contract.ItemTable.MIME_DIR;
            } break;

            case URIID_CHANNEL:
            case URIID_CHANNEL_WITH_NAME:
            {
                result = Contract.ChannelTable.MIME_ITEM;
            } break;

            case URIID_CHANNELS:
            {
                result = Contract.ChannelTable.MIME_DIR;
            } break;
        }

        return result;
    }

    /**
     * Inserts the list row and then links it to the channel named by the last path segment, in one
     * transaction so the list is not kept if the link insert throws. display_order is removed from
     * the caller's values before the list insert and written on the link row instead. If no
     * channel has that name, the INSERT ... SELECT copies no rows and the list is stored unlinked.
     */
    private long insertListForChannel(final Uri uri, final ContentValues list) {
        long retVal = 0;
        try {

            db.beginTransaction();

            final String orderKey = "display_order";
            // Example: values without display_order give order 1000; with display_order 3 the list
            // row gets no such column and the link row gets 3.
            final int order = (list.containsKey(orderKey)) ? list.getAsInteger(orderKey) : 1000;
            list.remove(orderKey);

            retVal = db.insert("list", null, list);

            final String listId = Long.toString(retVal);
            final String channelKey = uri.getLastPathSegment();

            final String listColumn = "list_id";
            final String channelColumn = "channel_id";
            final String displayColumn = "display_order";

            // listId and order are numbers produced here, so they are spliced into the SQL text,
            // while the channel name is bound through ?. The SELECT yields one row per channel
            // with that name, carrying that channel's _ID together with the new list id and order.
            final String sqlInsertFmt =
                            "INSERT INTO " + "listchannelmap" + " "
                            +   "SELECT " + BaseColumns._ID + " AS " + channelColumn + ", "
                            +       listId + " AS " + listColumn + ", "
                            +       order + " AS " + displayColumn + " "
                            +   "FROM " + "channel" + " "
                            +   "WHERE " + "name" + "=?";

            final String[] args = new String[] { channelKey };

            db.execSQL(sqlInsertFmt, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {

        // Unmatched URIs return Uri.EMPTY without writing. Each branch builds the returned URI
        // from the insert's id, and SQLiteDatabase.insert reports failure as -1, which then
        // appears in that URI.
        Uri result = Uri.EMPTY;
        long id;

        switch (URIMATCHER.match(uri)) {
            case URIID_LISTS:
            {
                id = db.insert("list", null, values);
                result = Contract.ContentUri.buildListUri(uri.getAuthority(), id);
                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_LISTS_FOR_CHANNEL:
            {
                id = insertListForChannel(uri, values);
                result = Contract.ContentUri.buildListUri(uri.getAuthority(), id);
                // Notifies the channel-specific URI that was inserted into, not the generic list
                // URI.
                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_ITEMS:
            {
                id = db.insert("item", null, values);
                result = Contract.ContentUri.buildItemUri(uri.getAuthority(), id);
                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_CHANNELS:
            {
                id = db.insert("channel", null, values);
                result = Contract.ContentUri.buildChannelUri(uri.getAuthority(), id);
                getContext().getContentResolver().notifyChange(uri, null);
            } break;
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        // Every other method uses db directly, so this must succeed before any query or write;
        // returning true reports the provider as loaded.
        databaseHelper = new DatabaseHelper(getContext());
        db = databaseHelper.getWritableDatabase();
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {

        // A null result means the URI matched no route; otherwise the cursor is registered on the
        // requested URI, so a later notifyChange on that URI lets its observers reload.
        Cursor result = null;

        switch (URIMATCHER.match(uri)) {
            case URIID_LIST:
            {
                result = db.query("list",
                        projection,
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() },
                        null,
                        null,
                        null);
            } break;

            case URIID_LIST_WITH_KEY:
            {
                result = db.query("list",
                        projection,
                        "key" + "=?",
                        new String[] { uri.getLastPathSegment() },
                        null,
                        null,
                        null);
            } break;

            // Only the list and channel collection routes honour sortOrder; the item collection
            // and single-row routes ignore it, and the join routes also ignore projection,
            // selection and their arguments.
            case URIID_LISTS:
            {
                result = db.query("list",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
            } break;

            case URIID_LISTS_NONEMPTY:
            {
                result = queryNonEmptyLists();
            } break;

            case URIID_LISTS_FOR_CHANNEL:
            {
                final String channelKey = uri.getLastPathSegment();
                result = queryAllListsForChannel(channelKey);
            } break;

            case URIID_LISTS_NONEMPTY_FOR_CHANNEL:
            {
                final String channelKey = uri.getLastPathSegment();
                result = queryNonEmptyListsForChannel(channelKey);
            } break;

            case URIID_ITEM:
            {
                result = db.query("item",
                        projection,
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() },
                        null,
                        null,
                        null);
            } break;

            case URIID_ITEMS:
            {
                result = db.query("item",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null);
            } break;

            case URIID_ITEMS_FOR_LIST_ID:
            {
                final String listId = uri.getLastPathSegment();
                result = queryItemsForListWithId(listId);
            } break;

            case URIID_ITEMS_FOR_CHANNEL_LISTORDER:
            {
                // Path item/channel/<name>/list/<n> gives the channel name at index 2 and, at
                // index 4, the zero-based position among the channel's non-empty lists.
                final List<String> uriItems = uri.getPathSegments();
                final String channelKey = uriItems.get(2);
                final String listOrder = uriItems.get(4);
                result = queryItemsForNonEmptyListInChannel(channelKey, listOrder);
            } break;

            case URIID_ITEMS_FOR_LIST_ID_SUBSET:
            {
                // For item/list/7/count/20/offset/40, segments 2, 4 and 6 give list 7, count 20
                // and offset 40; offset is passed before count to match the helper's parameters.
                final String listId = uri.getPathSegments().get(2);
                final String count =  uri.getPathSegments().get(4);
                final String offset =  uri.getPathSegments().get(6);

                result = querySubSetOfItemsForListWithId(listId, offset, count);
            } break;

            case URIID_CHANNEL:
            {
                result = db.query("channel",
                        projection,
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() },
                        null, null, null);

            } break;

            case URIID_CHANNEL_WITH_NAME:
            {
                result = db.query("channel",
                        projection,
                        "name" + "=?",
                        new String[] { uri.getLastPathSegment() },
                        null, null, null);

            } break;

            case URIID_CHANNELS:
            {
                result = db.query("channel",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
            } break;

        }

        if (result != null) {
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return result;
    }

    /**
     * Starts from itemlistmap, so only lists with at least one mapped item appear, and DISTINCT
     * collapses the one row per mapped item into one row per list. do_sync is 1 once last_sync
     * plus max_age has reached the current time in epoch seconds: last_sync 1000 and max_age 600
     * at now 1700 give -100, so 1; at now 1500 they give 100, so 0.
     */
    private Cursor queryNonEmptyLists() {
        return db.query(true,
                "itemlistmap" + " AS a "
                        + "LEFT JOIN "
                        + "list" + " AS b "
                        + "ON b." + BaseColumns._ID + "=a."
                        + "list_id",

                new String[] {
                        "b.*",
                        "(b.last_sync + b.max_age - strftime('%s', 'now')) <= 0 AS do_sync"
                },
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Starts from the channel so the name filter applies, and rows follow the link's
     * display_order. LEFT JOINs keep a named channel with no lists as one row whose list columns
     * and do_sync are all null. A map row whose list is gone also yields null list columns.
     */
    private Cursor queryAllListsForChannel(final String channelKey) {

        return db.query("channel" + " AS a "
                        + "LEFT JOIN " + "listchannelmap" + " AS b "
                        + "ON b." + "channel_id" + "=a." + BaseColumns._ID
                        + " "
                        + "LEFT JOIN " + "list" + " AS c "
                        + "ON c." + BaseColumns._ID + "=b." + "list_id",

                new String[] { "c.*", "(c.last_sync + c.max_age - strftime('%s', 'now')) <= 0 AS do_sync" },
                "a." + "name" + "=?",
                new String[]{ channelKey },
                null,
                null,
                "b." + "display_order" + " ASC",
                null);

    }

    /**
     * Same join and order as queryAllListsForChannel, but the IN test keeps only lists that have a
     * row in itemlistmap; because it tests c._ID, it also drops the all-null row of a channel
     * without lists.
     */
    private Cursor queryNonEmptyListsForChannel(final String channelKey) {

        return db.query("channel" + " AS a "
                        + "LEFT JOIN " + "listchannelmap" + " AS b "
                        + "ON b." + "channel_id" + "=a." + BaseColumns._ID
                        + " "
                        + "LEFT JOIN " + "list" + " AS c "
                        + "ON c." + BaseColumns._ID + "=b." + "list_id",

                new String[] { "c.*", "(c.last_sync + c.max_age - strftime('%s', 'now')) <= 0 AS do_sync" },
                "a." + "name" + "=? AND "
                        + "c." + BaseColumns._ID + " IN ("
                        +   "SELECT DISTINCT " + "d." + "list_id"
                        +   " FROM " + "itemlistmap" + " AS d)",
                new String[]{ channelKey },
                null,
                null,
                "b." + "display_order" + " ASC",
                null);
    }

    /**
     * Same rows as queryItemsForListWithId, limited with SQLite's "offset,count" form: offset 40
     * and count 20 give "40,20", the 41st through 60th mapped items in display order. list_id is
     * selected explicitly so the list id appears in each row next to the item columns.
     */
    private Cursor querySubSetOfItemsForListWithId(final String listId,
                                                   final String offset,
                                                   final String count) {

        return db.query("itemlistmap" + " AS a "
                        + "LEFT JOIN " + "item" + " AS b "
                        + "ON b." + BaseColumns._ID + "=a." + "item_id",

                new String[] {
                        "a." + "list_id" + " AS " + "list_id",
                        "b.*"
                },
                "a." + "list_id" + "=?",
                new String[]{ listId },
                null,
                null,
                "a." + "display_order" + " ASC",
                offset + "," + count);
    }

    /**
     * Walks the list's map rows in display_order and joins each to its item; a map row whose item
     * is missing still appears with null item columns.
     */
    private Cursor queryItemsForListWithId(final String listId) {
        return db.query("itemlistmap" + " AS a "
                        + "LEFT JOIN " + "item" + " AS b "
                        + "ON (b." + BaseColumns._ID + "=a." + "item_id" + ")",
                new String[] {
                        "a." + "list_id" + " AS " + "list_id",
                        "b.*"
                },
                "a." + "list_id" + "=?",
                new String[] { listId },
                null,
                null,
                "a." + "display_order" + " ASC",
                null);
    }

    /**
     * Resolves a channel name and a zero-based position to one list, then returns that list's
     * items in their own display order. The correlated subquery ranks the channel's lists that
     * have items by display_order, and LIMIT ?,1 picks the one at listOrder: with non-empty lists
     * A, B, C, listOrder 1 selects B. A position past the end makes the subquery NULL, so no row
     * matches and the cursor is empty.
     */
    private Cursor queryItemsForNonEmptyListInChannel(final String channelKey, final String listOrder) {

        return db.query("channel" + " AS a "
                        + "LEFT JOIN " + "listchannelmap" + " AS b "
                        + "ON b." + "channel_id" + "=a." + BaseColumns._ID
                        + " "
                        + "LEFT JOIN " + "itemlistmap" + " AS c "
                        + "ON c." + "list_id" + "=b." + "list_id"
                        + " "
                        + "LEFT JOIN " + "item" + " AS d "
                        + "ON d." + BaseColumns._ID + "=c." + "item_id",

                new String[] {
                        "c." + "list_id" + " AS " + "list_id",
                        "d.*"
                },
                "a." + "name" + "=? AND "
                        + "b." + "list_id" + "="
                        + "(" + "SELECT f." + "list_id"
                        + " FROM " + "listchannelmap" + " AS f "
                        + "WHERE f." + "channel_id" + "=a." + BaseColumns._ID
                        + " AND f." + "list_id" + " IN ("
                        +    "SELECT e." + "list_id"
                        +    " FROM " + "itemlistmap" + " AS e"
                        + ") "
                        + "ORDER BY f." + "display_order" + " "
                        + "LIMIT ?,1" + ")",
                new String[] { channelKey, listOrder },
                null,
                null,
                "c." + "display_order" + " ASC",
                null);
    }

    /**
     * Updates the channel-list link identified by keys: the subqueries turn the channel name and
     * list key into ids. If either key is unknown its subquery is NULL, the equality fails, and 0
     * is returned.
     */
    private int updateMapForListChannel(final ContentValues values,
                                        final String channelKey,
                                        final String listKey) {

        return db.update("listchannelmap",
                values,
                "channel_id" + "="
                        + "(SELECT " + BaseColumns._ID + " "
                        + "FROM " + "channel" + " "
                        + "WHERE " + "name" + "=?" + ") "
                        + "AND "
                        + "list_id" + "="
                        + "(SELECT " + BaseColumns._ID + " "
                        + "FROM " + "list" + " "
                        + "WHERE " + "key" + "=?" + ")",
                new String[] { channelKey, listKey } );
    }

    /** {@inheritDoc} */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {

        int result = 0;

        // As in delete, single-row list and channel updates notify the generic collection URI,
        // while item updates notify the requested URI.
        switch (URIMATCHER.match(uri)) {
            case URIID_LIST_WITH_KEY:
            {
                result = db.update("list",
                        values,
                        "key" + "=?",
                        new String[] { uri.getLastPathSegment() } );

                final Uri allListsUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allListsUri, null);
            } break;

            case URIID_LIST:
            {
                result = db.update("list",
                        values,
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() } );

                final Uri allListsUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allListsUri, null);
            } break;

            case URIID_LISTS:
            {
                result = db.update("list",
                        values,
                        selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_ITEM:
            {
                result = db.update("item",
                        values,
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() } );

                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_ITEMS:
            {
                result = db.update("item",
                        values,
                        selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(uri, null);
            } break;

            case URIID_CHANNEL:
            {
                result = db.update("channel",
                        values,
                        BaseColumns._ID + "=?",
                        new String[] { uri.getLastPathSegment() });
                final Uri allChannelsUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allChannelsUri, null);
            } break;

            case URIID_CHANNEL_WITH_NAME:
            {
                result = db.update("channel",
                        values,
                        "name" + "=?",
                        new String[] { uri.getLastPathSegment() } );

                final Uri allChannelsUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allChannelsUri, null);
            } break;

            case URIID_CHANNELS:
            {
                result = db.update("channel",
                        values, selection, selectionArgs);

                final Uri allChannelsUri = Contract.ContentUri.buildGenericChannelUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allChannelsUri, null);
            } break;

            case URIID_MAP_FOR_LISTCHANNEL:
            {
                // Path listchannelmap/list/<listKey>/channel/<name> gives the list key at index 2
                // and the channel name at index 4; the helper takes them in the opposite order.
                final List<String> uriItems = uri.getPathSegments();
                final String listKey = uriItems.get(2);
                final String channelKey = uriItems.get(4);
                result = updateMapForListChannel(values, channelKey, listKey);

                // The link table feeds the channel list queries, so observers of the generic list
                // URI are notified rather than the map URI.
                final Uri allListsUri = Contract.ContentUri.buildGenericListUri(uri.getAuthority());
                getContext().getContentResolver().notifyChange(allListsUri, null);
            } break;

        }

        return result;
    }
}
