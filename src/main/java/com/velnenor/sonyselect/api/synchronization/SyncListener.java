package com.velnenor.sonyselect.api.synchronization;

/**
 * Listener to receive results from a sync operation.
 */
public interface SyncListener {

    /**
     * When a sync has finished, success or not.
     * @param syncResult the result.
     */
    void onSyncFinished(SyncResult syncResult);
    /**
     * Used to notify client with optional error information.
     * @param syncError the error information.
     */
    void onSyncError(SyncError syncError);
}
