package com.velnenor.sonyselect.api.synchronization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velnenor.sonyselect.internal.net.SyncException;
import com.velnenor.sonyselect.internal.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The starting point of synchronization.
 * This builder initiates a fluent API.
 */
public class SyncManager {

    private static final String LOG_TAG = SyncManager.class.getName();

    private final Context context;
    private final Set<SyncListener> listeners;

    private BroadcastReceiver syncStatusReceiver = new SyncFinishedReceiver();

    private ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Init synchronization with context.
     * @param context the context
     */
    public SyncManager(final Context context) {
        this.context = context;
        listeners = new HashSet<SyncListener>();
    }

    /**
     * Creates a synchronization request of remote content. The request is
     * started with {@link #perform(SyncRequest)}, and the result is reported
     * to the listeners registered with {@link #registerSyncListener(SyncListener)}.
     *
     * @return first step of the fluent API
     */
    public NeedsRootUrl createSyncRequest() {
        return new SyncRequest();
    }

    /**
     * Starts synchronization.
     *
     * @param req the request
     */
    public void perform(final SyncRequest req) {

        Log.d(LOG_TAG, "Starting a synchronization of a request.");

        final Intent syncIntent = new Intent(context,
                SyncService.class);
        syncIntent.putExtra(SyncService.EXTRA_SYNC_REQUEST, req);
        context.startService(syncIntent);
    }

    /**
     * Receive result of {@link #perform(SyncRequest)} by setting a {@link SyncListener}
     * this will handle local broadcasting from the {@link SyncService}.
     *
     * @param syncListener a listener to receive callbacks.
     */
    public void registerSyncListener(final SyncListener syncListener) {
        if (listeners.isEmpty()) {
            registerBroadcastListener();
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }
        }

        listeners.add(syncListener);
    }

    /**
     * Removes a previously added {@link SyncListener}.
     *
     * It is important to unregister the listener when finished,
     * otherwise the broadcast receiver will stay registered.
     *
     * @param syncListener the listener to remove.
     */
    public void unregisterSyncListener(final SyncListener syncListener) {
        listeners.remove(syncListener);

        if (listeners.isEmpty()) {
            unregisterBroadcastListener();
            executor.shutdown();
        }
    }

    private void registerBroadcastListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SyncService.ACTION_SYNC_FINISHED);

        LocalBroadcastManager lbm =
                LocalBroadcastManager.getInstance(context);

        lbm.registerReceiver(syncStatusReceiver, intentFilter);
    }

    private void unregisterBroadcastListener() {
        LocalBroadcastManager lbm =
                LocalBroadcastManager.getInstance(context);
        lbm.unregisterReceiver(syncStatusReceiver);
    }

    /**
     * Schedule re sync. only if at least one {@link SyncListener} has been 
     * registered.
     *
     * @param syncRequest the request to perform sync.
     * @param delay the delay in seconds from now until the sync should occur.
     */
    public void scheduleReSync(final SyncRequest syncRequest,
            final int delay) {
        if (!listeners.isEmpty()) {
            executor.schedule(new ReSyncTask(syncRequest),
                    delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Fluent API only for semantic value and purpose.
     */
    public static interface NeedsRootUrl {

        /**
         * Fluent API only for semantic value and purpose.
         *
         * @param rootUrl the rootUrl
         * @return Fluent API
         */
        NeedsApiKey withRootUrl(String rootUrl);
    }

    /**
     * Fluent API only for semantic value and purpose.
     */
    public static interface NeedsApiKey {
        /**
         * Fluent API only for semantic value and purpose.
         *
         * @param apiKey the API key
         * @return fluent API
         */
        NeedsClientInfo withApiKey(String apiKey);

    }

    /**
     * Fluent API only for semantic value and purpose.
     */
    public static interface NeedsClientInfo {
        /**
         * Fluent API.
         * @param clientName clientname
         * @param clientVersion clientversion
         * @return fluent helper
         */
        NeedsAuthority asClient(String clientName, String clientVersion);
    }

    /**
     * Fluent API only for semantic value and purpose.
     */
    public static interface NeedsAuthority {
        /**
         * Fluent API only for semantic value and purpose.
         *
         * @param authority the authority
         * @return fluent API.
         */
        NeedsChannel withAuthority(String authority);
    }

    /**
     * Fluent API only for semantic value and purpose.
     */
    public static interface NeedsChannel {

        /**
         * Fluent API only for semantic value and purpose.
         *
         * @param channel the channel to sync
         * @return fluent API
         */
        NeedsContentTypes withChannel(String channel);
    }

    /**
     * Fluent API only for semantic value and purpose.
     */
    public static interface NeedsContentTypes {
        /**
         * Include one or more content types for the sync request.
         *
         * @param contentTypes the content types to be sync'd.
         *
         * @return fluent API
         */
        SyncRequest withContentTypes(String... contentTypes);
    }

    /**
     * Request created through the fluent API.
     */
    public static final class SyncRequest implements NeedsRootUrl, NeedsApiKey,
            NeedsClientInfo, NeedsAuthority, NeedsChannel, NeedsContentTypes, Serializable {

        private static final long serialVersionUID = 1L;

        String rootUrl;
        String apiKey;
        String clientName;
        String clientVersion;

        String authority;
        String channel;
        String[] contentTypes;

        SyncRequest() {
            // Package private.
        }

        @Override
        public NeedsApiKey withRootUrl(final String newRootUrl) {
            this.rootUrl = newRootUrl;
            return this;
        }

        @Override
        public NeedsClientInfo withApiKey(final String newApiKey) {
            this.apiKey = newApiKey;
            return this;
        }

        @Override
        public NeedsAuthority asClient(final String newClientName,
                final String newClientVersion) {
            this.clientName = newClientName;
            this.clientVersion = newClientVersion;
            return this;
        }

        @Override
        public NeedsChannel withAuthority(final String newAuthority) {
            this.authority = newAuthority;
            return this;
        }

        @Override
        public NeedsContentTypes withChannel(final String newChannel) {
            this.channel = newChannel;
            return this;
        }

        @Override
        public SyncRequest withContentTypes(final String... newContentTypes) {
            this.contentTypes = newContentTypes;
            return this;
        }
    }

    /**
     *
     * Receives the sync finished event.
     *
     */
    private final class SyncFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            int status = intent.getIntExtra(SyncService.EXTRA_SYNC_STATUS,
                    SyncService.SYNC_FAILURE);
            Log.d(LOG_TAG, "SyncFinishedReceiver.OnReceive status:  " + status);

            final SyncResult result = SyncResult.fromServiceStatus(status);

            if (intent.hasExtra(SyncService.EXTRA_SYNC_TRY_AGAIN_TIME)) {
                SyncRequest syncRequest = (SyncRequest) intent
                        .getSerializableExtra(SyncService.EXTRA_SYNC_REQUEST);
                int delay = intent.getIntExtra(SyncService.EXTRA_SYNC_TRY_AGAIN_TIME, 0);

                scheduleReSync(syncRequest, delay);

                result.setDelay(delay);
            } else {
                result.setDelay(-1);
            }

            SyncError syncError = new SyncError();

            if(intent.hasExtra(SyncService.EXTRA_SYNC_ERROR))
            {
                SyncException exception = (SyncException)  intent.getSerializableExtra(SyncService.EXTRA_SYNC_ERROR);
                syncError.setSystemShutdown(exception.getSystemShutdown());
                syncError.setErrorMessage(exception.getErrorMessage());
                syncError.setEndUserTitle(exception.getEndUserTitle());
                syncError.setEndUserMessage(exception.getEndUserMessage());

                syncError.setLinks(exception.getLinks());
            }

            for (SyncListener listener : new ArrayList<SyncListener>(listeners)) {
                if (intent.hasExtra(SyncService.EXTRA_SYNC_ERROR))
                {
                    listener.onSyncError(syncError);
                }
                else
                {
                    listener.onSyncFinished(result);
                }
            }

        }
    }

    /**
     * Restarts sync.
     */
    private class ReSyncTask implements Callable<Void> {

        private final SyncRequest request;

        public ReSyncTask(SyncRequest req) {
            request = req;
        }
        @Override
        public Void call() {
            perform(request);
            return null;
        }
    }
}
