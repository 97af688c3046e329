package com.velnenor.sonyselect.api.synchronization;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.velnenor.sonyselect.Host;
import com.velnenor.sonyselect.api.content.Contract.ContentUri;
import com.velnenor.sonyselect.api.content.DatabaseConnection;
import com.velnenor.sonyselect.api.content.ItemListInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

    private Host host;
    private SyncManager manager;
    private final List<SyncResult> results = new ArrayList<>();
    private final List<SyncError> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        manager = new SyncManager(host.app);
        manager.registerSyncListener(new SyncListener() {
            @Override
            public void onSyncFinished(final SyncResult syncResult) {
                results.add(syncResult);
            }

            @Override
            public void onSyncError(final SyncError syncError) {
                errors.add(syncError);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private SyncResult sync(final String channel) {
        manager.perform(host.request(manager, channel));
        host.runStartedServices();
        return results.get(results.size() - 1);
    }

    private ItemListInfo[] lists(final String channel) {
        try (Cursor c = host.app.getContentResolver().query(
                ContentUri.buildListsForChannelUri(Host.AUTHORITY, channel), null, null, null, null)) {
            return DatabaseConnection.parseAllItemLists(c);
        }
    }

    @Test
    public void syncStoresTheChannelsListsAndItems() {
        assertEquals(SyncResult.SUCCESS, sync("games"));
        ItemListInfo[] lists = lists("games");
        assertEquals(3, lists.length);
        assertEquals("Top games", lists[0].title);
    }
}
