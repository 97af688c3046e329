/*
 * An IntentService that refreshes one channel's lists and items in a content provider from a
 * remote backend, one request intent at a time. performSync checks the request fields, then
 * decides whether to sync from two signals: a configuration mismatch between the context and
 * shared preferences, and the provider's per-list do_sync flags. When a sync runs, it gathers the
 * stored list etags and the channel etag and passes them to WebConnection.getContent. It then
 * writes the returned channel through updateChannel, updateLists and the per-list helpers. The
 * outcome is sent as a local ACTION_SYNC_FINISHED broadcast carrying a status, an optional error
 * and an optional retry delay.
 */
package com.velnenor.sonyselect.api.synchronization;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.sonyselect.api.content.Contract.ContentUri;
import com.velnenor.sonyselect.internal.net.SyncConfiguration;
import com.velnenor.sonyselect.internal.net.SyncException;
import com.velnenor.sonyselect.internal.net.SyncInfo;
import com.velnenor.sonyselect.internal.net.TransportModel;
import com.velnenor.sonyselect.internal.net.WebConnection;
import com.velnenor.sonyselect.internal.util.DeviceInfo;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A service responsible for synchronizing the Content Provider with data from the Sony Select
 * backend.
 */
public class SyncService extends IntentService {

    private static final String LOG_TAG = SyncService.class.getName();

    /**
     * Broadcast action string sent when the synchronization finishes.
     */
    static final String ACTION_SYNC_FINISHED =
            "com.velnenor.sonyselect.sdk.action.SYNC_FINISH";

    /**
     * The exception corresponding to an error synchronization status.
     */
    public static final String EXTRA_SYNC_ERROR =
            "com.velnenor.sonyselect.sdk.extra.SYNC_ERROR";

    /**
     * The synchronization status.
     */
    static final String EXTRA_SYNC_STATUS =
            "com.velnenor.sonyselect.sdk.extra.SYNC_STATUS";

    /**
     * The retry time for the next synchronization attempt.
     */
    static final String EXTRA_SYNC_TRY_AGAIN_TIME =
            "com.velnenor.sonyselect.sdk.extra.SYNC_TRY_AGAIN_TIME";

    /**
     * The {@link com.velnenor.sonyselect.api.synchronization.SyncManager.SyncRequest} object
     * passed to the sync method.
     */
    static final String EXTRA_SYNC_REQUEST =
            "com.velnenor.sonyselect.sdk.extra.SYNC_REQUEST";

    /**
     * The synchronization operation finished successfully.
     */
    static final int SYNC_SUCCESS = 1;

    /**
     * The synchronization operation finished with a failure.
     */
    static final int SYNC_FAILURE = 2;

    /**
     * The synchronization did not do anything (e.g. the data did not change).
     */
    static final int SYNC_NOTNECESSARY = 3;

    /**
     * The synchronization stopped with an error.
     */
    static final int SYNC_ERROR = 4;

    /**
     * The synchronization operation finished with an unknown status.
     */
    static final int SYNC_UNKNOWN = -1;

    /**
     * Action string for a synchronization request.
     * <p>
     * The intent needs to also contain an extra of the type {@link com.velnenor.sonyselect.api.synchronization.SyncManager.SyncRequest}
     * containing parameters for the synchronization.
     * </p>
     */
    static final String ACTION_SYNC_REQUEST =
            "com.velnenor.sonyselect.sdk.action.SYNC_REQUEST";


    /**
     * Creates an IntentService with a thread name of SyncService.
     */
    public SyncService() {
        // IntentService runs onHandleIntent for queued intents one after another on this single
        // named worker thread, so two syncs from this service never overlap.
        super("SyncService");

    }

    /**
     * The name and etag are set only when the name is non-empty, so an unnamed channel gives empty
     * ContentValues to both the update and the fallback insert in updateChannel.
     */
    private ContentValues buildContentValuesForChannel(
            TransportModel.Channel channel) {

        ContentValues values = new ContentValues();

        if (!Utils.isEmpty(channel.name)) {
            values.put("name", channel.name);
            values.put("etag", channel.etag);
        }

        return values;
    }

    private ContentValues buildContentValuesForList(TransportModel.ItemList list, int order) {

        ContentValues values = new ContentValues();

        if (list != null) {
            // Arrays.toString gives text such as "[a, b]", and the regex strips the brackets,
            // leaving "a, b" in the types column.
            String types = Arrays.toString(list.types).replaceAll("[\\[\\]]", "");
            // A pending list stores its retry delay in max_age instead of its normal age. For
            // example, with retryAfter 30 and maxAge 3600, a pending list gets max_age 30.
            int maxAge = (list.isPending()) ? list.retryAfter : list.maxAge;

            values.put("display_order", order);
            values.put("etag", list.etag);
            values.put("key", list.key);
            values.put("max_age", maxAge);
            values.put("title", list.title);
            values.put("tracking_name", list.trackingName);
            values.put("types", types);
        }

        return values;
    }

    /**
     * Holds only the ordering column, used when a list's content is unchanged but its position in
     * the channel may have moved.
     */
    private ContentValues buildContentValuesForListChannelMap(int order) {

        ContentValues values = new ContentValues();

        values.put("display_order", order);

        return values;
    }

    private ContentValues[] buildContentValuesForItems(TransportModel.Item[] items) {

        // A null item array gives a zero-length result instead of throwing.
        final int length = (items != null) ? items.length : 0;
        ContentValues[] allValues = new ContentValues[length];
        for (int i = 0; i < length; i++) {
            TransportModel.Item item = items[i];

            allValues[i] = new ContentValues();
            allValues[i].put("content", item.json);
            allValues[i].put("type", item.type);
        }

        return allValues;
    }

    /**
     * Builds and sends one local broadcast. The status extra is left out for SYNC_UNKNOWN, and the
     * error is attached only for SYNC_ERROR. The request and delay are attached together and only
     * when retryAfter is 0 or more, so -1 means no retry information.
     */
    private void sendBroadcast(
            String action, SyncManager.SyncRequest request, int syncStatus, int retryAfter,
            Throwable e) {

        // LocalBroadcastManager is obtained from the application context, so the broadcast stays
        // inside this app process.
        Context c = getApplicationContext();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(c);

        Intent intent = new Intent(action);
        if (syncStatus != SYNC_UNKNOWN) {
            intent.putExtra(EXTRA_SYNC_STATUS, syncStatus);
        }
        if (syncStatus == SYNC_ERROR && e != null) {
            intent.putExtra(EXTRA_SYNC_ERROR, e);
        }
        if (retryAfter > -1) {
            intent.putExtra(EXTRA_SYNC_REQUEST, request);
            intent.putExtra(EXTRA_SYNC_TRY_AGAIN_TIME, retryAfter);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Performs synchronization with the data in the Sony Select backend.
     *
     * @param intent The intent carrying the synchronization request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(LOG_TAG, "Handling intent.");

        // The request is expected as a serialized SyncManager.SyncRequest stored under
        // EXTRA_SYNC_REQUEST.
        SyncManager.SyncRequest request = (SyncManager.SyncRequest) intent.getSerializableExtra
                (EXTRA_SYNC_REQUEST);

        performSync(request);
    }

    private void performSync(SyncManager.SyncRequest request) {

        String authority = request.authority;
        String apikey = request.apiKey;
        String rooturl = request.rootUrl;
        String clientname = request.clientName;
        String clientversion = request.clientVersion;
        String channelname = request.channel;
        String[] ctypes = request.contentTypes;

        Log.d(LOG_TAG, "Performing sync. channelName=" + channelname);

        // Every string field and at least one content type are required. Otherwise a failure is
        // broadcast with no request and a -1 delay, so no retry extras are attached.
        if (Utils.isAnyEmpty(authority, apikey, rooturl, clientname, channelname, clientversion)
                || Utils.isEmpty(ctypes)) {
            sendBroadcast(ACTION_SYNC_FINISHED, null, SYNC_FAILURE, -1, null);
            return;
        }

        // Configuration derived from the current context is compared with the copy last saved to
        // shared preferences. The saved copy is replaced only after a successful sync, so a
        // changed configuration keeps forcing syncs until one succeeds.
        SyncConfiguration localConfig = SyncConfiguration.fromContext(this);
        SyncConfiguration sharedConfig = SyncConfiguration.fromSharedPreferences(this);
        boolean forceSync = !localConfig.equals(sharedConfig);

        WebConnection api = new WebConnection(this, apikey, clientname, clientversion, ctypes);

        // Stays SYNC_NOTNECESSARY when neither forceSync nor any stored do_sync flag asks for a
        // sync.
        int syncStatus = SYNC_NOTNECESSARY;
        int retryAfter = -1;
        Throwable threwException = null;
        try {
            boolean shouldSync = isSyncRequired(authority, channelname);

            Log.d(LOG_TAG, "Should synchronize? " +
                            " shouldSync:" + shouldSync +
                            " forcedSync:" + forceSync);

            if (forceSync || shouldSync) {

                // With forceSync set, every stored list is marked doSync regardless of its do_sync
                // column.
                HashMap<String, SyncInfo> oldInfo = getSyncInfo(authority, channelname, forceSync);
                // Returns an empty string when the channel has no stored row or the lookup fails.
                String oldEtag = getChannelEtag(authority, channelname);

                TransportModel.Channel channel = api.getContent(
                        rooturl, channelname, oldInfo, oldEtag);

                // A null channel from the connection is treated as a failure and leaves the
                // provider untouched.
                if (channel != null) {
                    updateDatabase(authority, channel, oldInfo);
                    syncStatus = SYNC_SUCCESS;
                    // The shortest pending-list delay is reported so the receiver can schedule
                    // another attempt. It is -1 when no list is pending.
                    retryAfter = getNextPendingSyncTime(channel);
                    // The configuration is saved only after the database update has finished
                    // without throwing.
                    localConfig.storeToSharedPreferences(this);
                } else {
                    Log.e(LOG_TAG, "Couldn't sync properly. Channel not found.");
                    syncStatus = SYNC_FAILURE;
                }
            }

        } catch (Throwable e) {
            // Any throwable becomes SYNC_FAILURE, but a SyncException becomes SYNC_ERROR. Because
            // sendBroadcast attaches the error only for SYNC_ERROR, other exceptions are logged
            // but not sent.
            Log.e(LOG_TAG, "Couldn't sync properly", e);
            syncStatus = SYNC_FAILURE;
            threwException = e;
            if (e instanceof SyncException) {
                syncStatus = SYNC_ERROR;
            }
        }

        Log.d(LOG_TAG, "Sync finished. nextPendingSyncTime: " + retryAfter);

        // The request is passed so that, when a retry delay exists, the receiver gets back the
        // same parameters.
        sendBroadcast(ACTION_SYNC_FINISHED, request, syncStatus, retryAfter, threwException);
    }

    /**
     * Finds the smallest retryAfter among pending lists. For example, pending lists with delays 30
     * and 10 give 10, and no pending list leaves Integer.MAX_VALUE, which is turned into -1.
     */
    private int getNextPendingSyncTime(TransportModel.Channel content) {

        int nextPendingSyncTime = Integer.MAX_VALUE;

        if (content != null && content.lists != null) {
            for (TransportModel.ItemList list : content.lists) {
                if (list.isPending() && list.retryAfter < nextPendingSyncTime) {
                    Log.d(LOG_TAG, "Pending list: " + list.title + " (" + list.retryAfter + ")");
                    nextPendingSyncTime = list.retryAfter;
                }
            }
        }

        return (nextPendingSyncTime == Integer.MAX_VALUE) ?  -1 : nextPendingSyncTime;
    }

    /**
     * Currently only the channel update is done, and it cascades into lists and items.
     */
    private void updateDatabase(
            String authority, TransportModel.Channel channel, HashMap<String, SyncInfo> oldInfo) {

        updateChannel(authority, channel, oldInfo);
    }

    private void updateChannel(
            String authority, TransportModel.Channel channel, HashMap<String, SyncInfo> oldInfo) {

        // When the channel has no list array, nothing is written, not even the channel row.
        if (Utils.isEmpty(authority) || channel == null || channel.lists == null) {
            return;
        }

        ContentResolver resolver = getContentResolver();
        Uri updateUri = ContentUri.buildChannelWithNameUri(authority, channel.name);
        ContentValues values = buildContentValuesForChannel(channel);

        // This is an update-then-insert keyed on the channel name: if no row matched, the same
        // values are inserted through the generic channel URI.
        int count = resolver.update(updateUri, values, null, null);

        if (count <= 0) {
            Uri insertUri = ContentUri.buildGenericChannelUri(authority);
            resolver.insert(insertUri, values);
        }

        // Lists are written after the channel row, so the channel exists before lists are attached
        // to it by name.
        updateLists(authority, channel.name, channel.lists, oldInfo);
    }

    private void updateLists(
            String authority, String channel, TransportModel.ItemList[] lists,
            HashMap<String, SyncInfo> oldInfo) {

        if (Utils.isAnyEmpty(authority, channel) || lists == null) {
            return;
        }

        // A copy is made so the caller's map is untouched. Every key still left after the loop
        // belongs to a stored list the server no longer returned.
        HashMap<String, SyncInfo> remainingInfo = new HashMap<>(oldInfo);

        // Pending lists keep or gain metadata only. Changed, non-failed lists are replaced and
        // their items reinserted. Unchanged, non-failed lists only get a new order. Failed lists
        // are not written, yet their keys are still removed below, so their stored rows survive.
        for (TransportModel.ItemList list : lists) {
            if (list.isPending()) {
                updatePendingList(authority, channel, list, list.order, remainingInfo);
            } else if (list.changed && !list.failed) {
                String newId = updateChangedList(authority, channel, list, list.order);
                insertItems(authority, newId, list.items);
            } else if (!list.failed && !list.changed) {
                updateUnchangedListOrder(authority, channel, list, list.order);
            }
            // Removing every returned key, whatever its branch, keeps returned lists away from
            // removeDeletedLists.
            remainingInfo.remove(list.key);
        }

        removeDeletedLists(authority, remainingInfo);
    }


    /**
     * Pending lists carry no items, so only list metadata is written here.
     */
    private void updatePendingList(
            String authority, String channel, TransportModel.ItemList list, int order,
            HashMap<String, SyncInfo> syncInfo) {

        if (Utils.isAnyEmpty(authority, channel) || list == null || syncInfo == null) {
            return;
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = buildContentValuesForList(list, order);

        // An already known key is updated in place without display_order, so its stored position
        // is kept. A new key is inserted under the channel with the server's order.
        if (syncInfo.containsKey(list.key)) {
            Uri updateUri = ContentUri.buildListWithKeyUri(authority, list.key);
            values.remove("display_order");
            resolver.update(updateUri, values, null, null);
        } else {
            Uri insertUri = ContentUri.buildListsForChannelUri(authority, channel);
            resolver.insert(insertUri, values);
        }
    }

    private String updateChangedList(
            String authority, String channel, TransportModel.ItemList list, int order) {

        if (Utils.isAnyEmpty(authority, channel) || list == null) {
            return "";
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = buildContentValuesForList(list, order);

        // The old row is deleted by key before the new values are inserted, rather than updated,
        // so the list gets a new row.
        Uri deleteUri = ContentUri.buildListWithKeyUri(authority, list.key);
        resolver.delete(deleteUri, null, null);

        Uri insertUri = ContentUri.buildListsForChannelUri(authority, channel);
        Uri listUri = resolver.insert(insertUri, values);

        // The inserted row's id is the last segment of the returned URI, and insertItems uses it
        // as the parent list id.
        return listUri.getLastPathSegment();
    }

    private void updateUnchangedListOrder(
            String authority, String channel, TransportModel.ItemList list, int order) {

        if (Utils.isAnyEmpty(authority, channel) || list == null) {
            return;
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = buildContentValuesForListChannelMap(order);

        // Only the display order in the list-channel mapping row is changed. The list row and its
        // items stay as they are.
        Uri uri = ContentUri.buildUpdateListChannelMapUri(authority, channel, list.key);
        resolver.update(uri, values, null, null);
    }

    /**
     * Runs one key=? delete per leftover key on the generic list URI. An empty map deletes
     * nothing.
     */
    private void removeDeletedLists(String authority, HashMap<String, SyncInfo> info) {

        if (Utils.isAnyEmpty(authority) || info == null) {
            return;
        }

        ContentResolver resolver = getContentResolver();
        String where = "key=?";
        Uri uri = ContentUri.buildGenericListUri(authority);

        for (Map.Entry<String, SyncInfo> entry : info.entrySet()) {
            resolver.delete(uri, where, new String[]{ entry.getKey() });
        }
    }

    private void insertItems(String authority, String listId, TransportModel.Item[] items) {

        // An empty listId, such as the "" returned by updateChangedList's guard, skips item
        // insertion.
        if (Utils.isAnyEmpty(authority, listId) || Utils.isEmpty(items)) {
            return;
        }

        // Parsed as a base-10 row id. A non-numeric segment throws NumberFormatException, which
        // performSync catches and reports as SYNC_FAILURE.
        long id = Long.valueOf(listId, 10);
        ContentResolver resolver = getContentResolver();
        Uri uri = ContentUri.buildItemsForListUri(authority, id);
        ContentValues[] allValues = buildContentValuesForItems(items);

        // All items of the list are written in a single bulkInsert call.
        resolver.bulkInsert(uri, allValues);
    }

    /**
     * Reads the stored etag for the named channel from the first matching row. It returns "" when
     * the arguments are empty, no row matches, or the query throws SQLException.
     */
    private String getChannelEtag(String authority, String channel) {

        String etag = "";
        Cursor cursor = null;

        try {
            if (!Utils.isAnyEmpty(authority, channel)) {
                Uri uri = ContentUri.buildGenericChannelUri(authority);
                String where = "name=?";
                String[] whereArgs = { channel };
                String[] projection = { "etag" };
                ContentResolver resolver = getContentResolver();

                Log.d(LOG_TAG, "CURSOR: getChannelEtag Opening");
                cursor = resolver.query(uri, projection, where, whereArgs, null);

                if (!Utils.isEmpty(cursor) && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex("etag");
                    etag = cursor.getString(idx);
                }
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed getting channel etag. ", e);
        } finally {
            Log.d(LOG_TAG, "CURSOR: getChannelEtag Closing");
            // Runs in finally whether the query succeeded or not, and the cursor may still be null
            // here.
            Utils.closeSilently(cursor);
        }

        return etag;
    }

    /**
     * Builds a key-to-SyncInfo map from the channel's stored lists, holding each list's etag and
     * do_sync flag. With a duplicate key, the later row overwrites the earlier one. On
     * SQLException it returns whatever rows were read before the failure.
     */
    private HashMap<String, SyncInfo> getSyncInfo(
            String authority, String channel, boolean forcedSync) {

        HashMap<String, SyncInfo> info = new HashMap<>();
        Cursor cursor = null;

        try {
            if (!Utils.isEmpty(authority) && !Utils.isEmpty(channel)) {
                Uri uri = ContentUri.buildListsForChannelUri(authority, channel);
                ContentResolver resolver = getContentResolver();

                Log.d(LOG_TAG, "CURSOR: getSyncInfo Opening");
                cursor = resolver.query(uri, null, null, null, null);
            }

            if (!Utils.isEmpty(cursor)) {
                int idx_key = cursor.getColumnIndex("key");
                int idx_etag = cursor.getColumnIndex("etag");
                int idx_doSync = cursor.getColumnIndex("do_sync");

                while (cursor.moveToNext()) {
                    String key = cursor.getString(idx_key);
                    String etag = cursor.getString(idx_etag);
                    // forcedSync overrides the column, and any non-zero do_sync value counts as
                    // true.
                    boolean doSync = forcedSync || (cursor.getInt(idx_doSync) != 0);
                    SyncInfo syncInfo = new SyncInfo(key, etag, null, 0, doSync);
                    info.put(key, syncInfo);
                }
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed getting syncinfo. ", e);
        } finally {
            Log.d(LOG_TAG, "CURSOR: getSyncInfo Closing");
            Utils.closeSilently(cursor);
        }

        return info;
    }

    /**
     * A sync is needed when the debug bypass preference is set, when the channel has no stored
     * lists, or when any list has a non-zero do_sync. If the query throws SQLException, the method
     * returns false.
     */
    private boolean isSyncRequired(String authority, String channel) {

        if (DeviceInfo.isDebugEnabled()) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            boolean bypassCache = preferences.getBoolean(
                    "pref_bypass_client_cache", false);

            if (bypassCache) {
                return true;
            }
        }

        boolean syncRequired = false;

        if (Utils.isAnyEmpty(authority, channel)) {
            return syncRequired;
        }

        Uri uri = ContentUri.buildListsForChannelUri(authority, channel);
        ContentResolver resolver = getContentResolver();
        Cursor cursor = null;

        try {
            Log.d(LOG_TAG, "CURSOR: isSyncRequired Opening. uri=" + uri);
            cursor = resolver.query(uri, null, null, null, null);

            if (Utils.isEmpty(cursor) || !cursor.moveToFirst()) {
                // No data found. Sync required.
                syncRequired = true;
            } else {
                int idx = cursor.getColumnIndex("do_sync");
                do {
                    // The loop stops at the first row with do_sync set. For example, flags 0, 1, 0
                    // stop on the second row and return true, while all zeros return false.
                    syncRequired = (cursor.getInt(idx) != 0);
                } while (!syncRequired && cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed getting sync required state. ", e);
        } finally {
            Log.d(LOG_TAG, "CURSOR: isSyncRequired Closing");
            Utils.closeSilently(cursor);
        }

        return syncRequired;
    }

}
