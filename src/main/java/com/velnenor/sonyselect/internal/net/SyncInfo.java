/*
 * Holds per-list sync state that WebConnection consults: a list is refetched unless its entry has
 * doSync false, and the stored etag is sent with that fetch.
 */
package com.velnenor.sonyselect.internal.net;

public final class SyncInfo {
    public final String key;
    final String etag;
    final String url;
    final int delay;
    public final boolean doSync;
    public boolean updated;

    public SyncInfo(final String key, final String etag, final String url, final int delay,
            final boolean doSync) {
        this.key = key;
        this.etag = etag;
        this.url = url;
        this.delay = delay;
        this.doSync = doSync;
    }
}
