package com.velnenor.sonyselect.api.content;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.api.content.Contract.ContentUri;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for connecting to the local database in an async manner.
 * It queries the database using the LoaderManager from the UI thread and
 * returns the result as a cursor, which can be parsed into content elements
 * (like ItemListInfo and Item).
 */
public final class DatabaseConnection implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = DatabaseConnection.class.getName();

    private final SparseArray<Uri> contentUri;

    private final Context context;

    private final LoaderManager loaderManager;

    private final OnCursorLoadListener listener;

    private final String authority;

    /**
     * Constructs and initiates the database connection to the local database
     * using the specified loaderManager.
     *
     * @param context the context to use.
     * @param authority the provider authority to use.
     * @param loaderManager the loader manager that will manage the queries.
     * @param listener a listener to inform of load completion (optional).
     */
    public DatabaseConnection(final Context context, final String authority,
            final LoaderManager loaderManager, final OnCursorLoadListener listener) {

        this.context = context;
        this.loaderManager = loaderManager;
        this.listener = listener;
        contentUri = new SparseArray<Uri>();
        this.authority = authority;
    }

    /**
     * Parses the entire contents of the cursor into {@link ItemListInfo}.
     *
     * @param cursor the cursor to parse.
     * @return all parsed ItemListInfos.
     */
    public static ItemListInfo[] parseAllItemLists(final Cursor cursor) {
        List<ItemListInfo> itemLists = new ArrayList<ItemListInfo>();
        if (cursor != null) {
            int cursorPosition = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    ItemListInfo info = new ItemListInfo(cursor);
                    itemLists.add(info);
                } while (cursor.moveToNext());
            }

            cursor.moveToPosition(cursorPosition);
        }
        return itemLists.size() > 0 ? itemLists.toArray(new ItemListInfo[0]) : new ItemListInfo[0];
    }

    /**
     * Parses the entire contents of the cursor into an array of the supplied
     * class.
     *
     * @param cursor the cursor to parse.
     * @param itemClass the class of the items to parse.
     * @return all parsed Items of the specified class.
     */
    public static <T extends Item> T[] parseAllItems(final Cursor cursor, final Class<T> itemClass) {
        List<T> items = new ArrayList<T>();
        if (cursor != null) {
            int cursorPosition = cursor.getPosition();
            if (cursor.moveToFirst()) {
                do {
                    T item = parseCurrentItem(cursor, itemClass);
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(cursorPosition);
        }

        @SuppressWarnings("unchecked")
        T[] array = (T[]) Array.newInstance(itemClass, 0);
        return (items.size() > 0) ? items.toArray(array) : array;
    }

    /**
     * Parses a single item in the specified cursor to the specified item class.
     *
     * @param cursor the cursor containing the items to parse.
     * @param itemClass the item class of the returned item.
     * @return the parsed item (null will be returned if no item could be
     *         parsed).
     */
    public static <T extends Item> T parseCurrentItem(final Cursor cursor,
            final Class<T> itemClass) {
        if (Utils.isEmpty(cursor)) {
            return null;
        }

        T item = null;

        // Move to first row if cursor is currently positioned outside of the
        // result set.
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            cursor.moveToFirst();
        }

        // Parse content data
        int index = cursor.getColumnIndex(Contract.ItemTable.Projection.ID);
        long id = index >= 0 ? cursor.getLong(index) : -1;

        index = cursor.getColumnIndex(Contract.ItemTable.Projection.LIST_ID);
        long listId = index >= 0 ? cursor.getLong(index) : -1;

        index = cursor.getColumnIndex(Contract.ItemTable.Projection.CONTENT);
        String content = index >= 0 ? cursor.getString(index) : null;

        if (!Utils.isEmpty(content)) {

            // Parse the item
            try {
                final Gson gson = new Gson();
                item = gson.fromJson(content, itemClass);
                item.id = id;
                item.listId = listId;
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Couldn't parse item", e);
            }
        }

        return item;
    }

    /**
     * Parses information about an item list from the specified cursor. The
     * cursor result set is expected to contain the columns declared in
     * {@link Contract.ListTable.Projection}.
     *
     * @param cursor the cursor to parse.
     * @return the item list info.
     */
    public static ItemListInfo parseCurrentItemList(final Cursor cursor) {
        if (cursor != null && (cursor.isBeforeFirst() || cursor.isAfterLast())) {
            cursor.moveToFirst();
        }
        return new ItemListInfo(cursor);
    }

    /**
     * Queries the local database using the specified loaderManager. This is an
     * asynchronous operation, and when the load is completed an {@link
     * OnCursorLoadListener} callback will be made.
     *
     * @param channelName the channel name to query.
     * @return query id the query is mapped to its related URI, URI's hash code is used as id
     */
    public int loadFirstListItemsCursor(String channelName) {
        Uri uri = ContentUri.buildItemsForListAtIndexUri(authority, channelName, 0);
        int id = uri.hashCode();
        contentUri.put(id, uri);
        loaderManager.restartLoader(id, null, this);
        return id;
    }

    /**
     * Starts loading the content for the given URI.
     * @param uri Uri to use for request
     * @return query id the query is mapped to its related URI, URI's hash code is used as id
     */
    private int loadContent(Uri uri) {
        int queryId = -1;
        if (uri != null) {
            queryId = uri.hashCode();
            contentUri.put(queryId, uri);
            loaderManager.restartLoader(queryId, null, this);
        }
        return queryId;
    }

    /**
     * Queries the lists for the provided channel.
     * @param channel name of the channel, see: {@link Contract.ChannelTable.Projection#KEY}
     * @return query id the query is mapped to its related URI, URI's hash code is used as id
     */
    public int loadListsCursor(String channel) {
        Uri uri = ContentUri.buildListsForChannelUri(authority, channel);
        return loadContent(uri);
    }

    /**
     * Queries the non empty lists for the provided channel.
     * @param channel name of the channel, see: {@link Contract.ChannelTable.Projection#KEY}
     * @return query id the query is mapped to its related URI, URI's hash code is used as id
     */
    public int loadNonEmptyListsCursor(String channel) {
        Uri uri = ContentUri.buildNonEmptyListsForChannelUri(authority, channel);
        return loadContent(uri);
    }

    /**
     * Queries the database for the subset of item data for the provided list.
     * @param id identifier of the list
     * @param count amount of requested items
     * @param offset offset for the items in list
     * @return query id the query is mapped to its related URI, URI's hash code is used as id
     */
    public int loadSubsetItemsCursor(long id, int count, int offset) {
        Uri uri = ContentUri.buildSubsetItemsUri(authority, id, count, offset);
        return loadContent(uri);
    }

    /**
     * Queries the database for the item data for the provided list.
     * @param id identifier of the list
     * @return query id the query is mapped to its related URI, URI's hash code is used as id
     */
    public int loadItemsCursor(long id) {
        Uri uri = ContentUri.buildItemsForListUri(authority, id);
        return loadContent(uri);
    }

    /**
     * Creates a CursorLoader for the uri specified when loading the cursor.
     * @param queryId ID mapped to the required URI
     * @param args not in use
     * @return loader ready to request cursor for the loader, or null if no URI is mapped
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int queryId, final Bundle args) {
        Uri uri = contentUri.get(queryId);
        return uri != null ?
                new CursorLoader(context, uri, null, null, null, null) :
                null;
    }

    /**
     * Notifies the listener that the Cursor has been loaded.
     * @param loader the Loader that completed with success.
     * @param cursor the loaded Cursor.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if (listener != null) {
            listener.onCursorLoaded(loader.getId(), cursor);
        }
    }

    /**
     * Callback whenever the Loader is reset.
     * @param loader the Cursor loader.
     */
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    public static void reset(final Context context, final String authority) {
        Uri uri = ContentUri.buildResetUri(authority);
        context.getContentResolver().delete(uri, null, null);
    }

    public interface OnCursorLoadListener {

        /**
         * Notify of the loaded Cursor.
         * @param loaderId ID of the loader that completed with success.
         * @param cursor the loaded Cursor.
         */
        void onCursorLoaded(int loaderId, Cursor cursor);
    }
}
