package com.velnenor.sonyselect.api.synchronization;

/**
 * Contains the result of a synchronization based on the server status.
 */
public enum SyncResult {
    /**
     * The synchronization has successfully fetched data from the server.
     */
    SUCCESS,

    /**
     * The synchronization has failed.
     */
    FAILURE,

    /**
     * Synchronization was not necessary.
     */
    NOT_NECESSARY,

    /**
     * Error on server side.
     */
    ERROR;

    private int delay = -1;

    /**
     * Converts from what is received from the SyncService.
     *
     * @param status the status code.
     * @return the sync result corresponding to the status code from
     *         the SyncService.
     */
    static SyncResult fromServiceStatus(final int status) {
        switch (status) {
            case SyncService.SYNC_SUCCESS:
                return SUCCESS;
            case SyncService.SYNC_FAILURE:
                return FAILURE;
            case SyncService.SYNC_NOTNECESSARY:
                return NOT_NECESSARY;
            case SyncService.SYNC_ERROR:
                return ERROR;
            default:
                return FAILURE;
        }
    }

    /**
     * Set delay.
     *
     * @param delay the delay to retry again.
     */
    void setDelay(final int delay) {
        this.delay = delay;
    }

    /**
     * Get delay.
     *
     * @return the delay to retry again.
     */
    public int getDelay() {
        return delay;
    }
}
