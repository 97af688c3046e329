/*
 * Drives SyncManager end to end: sync builds a Host request for one channel, performs it, runs the
 * services the Host started and returns the last result that the registered listener received. The
 * stored outcome is read back through the content provider under Host.AUTHORITY and parsed into
 * ItemListInfo by DatabaseConnection. The tests cover a first full sync, the NOT_NECESSARY case
 * while lists are fresh, incomplete requests, and backend errors delivered to onSyncError. They
 * also cover a pending list that is re-synced after its Retry-After, and a SIM change that forces
 * a full sync.
 */
package com.velnenor.sonyselect.api.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.velnenor.sonyselect.Host;
import com.velnenor.sonyselect.api.content.Contract.ContentUri;
import com.velnenor.sonyselect.api.content.DatabaseConnection;
import com.velnenor.sonyselect.api.content.ItemListInfo;
import com.velnenor.sonyselect.api.content.Link;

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
    /**
     * Hold every callback of the listener registered in setUp, in arrival order; tearDown
     * unregisters that listener so none of its callbacks outlive the test.
     */
    private final List<SyncResult> results = new ArrayList<>();
    private final List<SyncError> errors = new ArrayList<>();
    private final SyncListener listener = new SyncListener() {
        @Override
        public void onSyncFinished(final SyncResult syncResult) {
            results.add(syncResult);
        }

        @Override
        public void onSyncError(final SyncError syncError) {
            errors.add(syncError);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        manager = new SyncManager(host.app);
        manager.registerSyncListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        manager.unregisterSyncListener(listener);
        host.close();
    }

    private SyncResult sync(final String channel) {
        manager.perform(host.request(manager, channel));
        host.runStartedServices();
        // Expects the sync to finish with a result: if it reports an error instead, results is
        // unchanged, so this returns an earlier result or throws when there is none.
        return results.get(results.size() - 1);
    }

    private ItemListInfo[] lists(final String channel) {
        try (Cursor c = host.app.getContentResolver().query(
                ContentUri.buildListsForChannelUri(Host.AUTHORITY, channel), null, null, null, null)) {
            return DatabaseConnection.parseAllItemLists(c);
        }
    }

    private int itemCount(final long listId) {
        try (Cursor c = host.app.getContentResolver().query(
                ContentUri.buildItemsForListUri(Host.AUTHORITY, listId), null, null, null, null)) {
            // A list's item count is the number of rows its items URI returns.
            return c.getCount();
        }
    }

    @Test
    public void syncStoresTheChannelsListsAndItems() {
        assertEquals(SyncResult.SUCCESS, sync("games"));
        // A finished sync with nothing pending reports a delay of -1; in the pending case below
        // the delay equals Retry-After.
        assertEquals(-1, results.get(0).getDelay());

        ItemListInfo[] lists = lists("games");
        // The three lists come back in the channel's order, each with the title, tracking name,
        // types and maxAge that were stored for it.
        assertEquals(3, lists.length);
        assertEquals("Top games", lists[0].title);
        assertEquals("top_games", lists[0].trackingName);
        assertEquals("application", lists[0].types);
        assertEquals(3600, lists[0].maxAge);
        assertEquals("New games", lists[1].title);
        assertEquals("For you", lists[2].title);
        assertEquals(3, itemCount(lists[0].id));
        assertEquals(2, itemCount(lists[1].id));
        // The account has not allowed personal data: its personal list is empty.
        assertEquals(0, itemCount(lists[2].id));
        // Lists are asked for with the channel's query parameters.
        assertTrue(host.backend.requests.stream()
                .anyMatch(r -> r.startsWith("/lists/top-games?") && r.contains("mcc=240")));
    }

    @Test
    public void listenersMayUnregisterThemselvesWhenTheSyncFinishes() {
        List<SyncResult> own = new ArrayList<>();
        // Two listeners unregister themselves inside onSyncFinished while that result is still
        // being delivered; both receiving SUCCESS shows that removing one during delivery neither
        // skips the other nor throws.
        for (int i = 0; i < 2; i++) {
            manager.registerSyncListener(new SyncListener() {
                @Override
                public void onSyncFinished(final SyncResult syncResult) {
                    own.add(syncResult);
                    manager.unregisterSyncListener(this);
                }

                @Override
                public void onSyncError(final SyncError syncError) {
                }
            });
        }
        sync("games");

        assertEquals(List.of(SyncResult.SUCCESS, SyncResult.SUCCESS), own);
    }

    @Test
    public void secondSyncOfFreshListsIsNotNecessaryAndRefetchesNothing() {
        sync("games");
        // Kept to show that the second sync leaves the stored rows in place instead of
        // re-inserting them under new ids.
        long firstId = lists("games")[0].id;

        assertEquals(SyncResult.NOT_NECESSARY, sync("games"));
        assertEquals(firstId, lists("games")[0].id);
    }

    @Test
    public void incompleteRequestFails() {
        // One request has an empty channel name and the other has no content types; each ends in
        // FAILURE through onSyncFinished, and nothing is stored.
        manager.perform(host.request(manager, ""));
        manager.perform(manager.createSyncRequest().withRootUrl(host.backend.rootUrl())
                .withApiKey("api-key").asClient("example", "1.0").withAuthority(Host.AUTHORITY)
                .withChannel("games").withContentTypes());
        host.runStartedServices();

        assertEquals(List.of(SyncResult.FAILURE, SyncResult.FAILURE), results);
        assertEquals(0, lists("games").length);
    }

    @Test
    public void backendErrorReachesOnSyncErrorWithItsMessagesAndLinks() {
        // The broken channel answers with an error document whose fields reach SyncError one for
        // one, while onSyncFinished is never called.
        manager.perform(host.request(manager, "broken"));
        host.runStartedServices();

        assertTrue(results.isEmpty());
        assertEquals(1, errors.size());
        SyncError error = errors.get(0);
        assertEquals("false", error.getSystemShutdown());
        assertEquals("Channel broken is under maintenance", error.getErrorMessage());
        assertEquals("Temporarily unavailable", error.getEndUserTitle());
        assertEquals("Please try again later.", error.getEndUserMessage());
        assertEquals(1, error.getLinks().size());
        Link link = error.getLinks().get(0);
        assertEquals("Service status", link.getTitle());
        assertEquals("status", link.getRel());
        assertEquals(host.url("status"), link.getHref());
    }

    @Test
    public void pendingListIsStoredAndResyncedUntilReady() throws Exception {
        // upcoming holds one ready list and one list still pending with Retry-After 2: the sync
        // succeeds with delay 2, and the pending list is stored empty with maxAge 2.
        SyncResult first = sync("upcoming");
        assertEquals(SyncResult.SUCCESS, first);
        assertEquals(2, first.getDelay());
        ItemListInfo pending = lists("upcoming")[1];
        assertEquals("Coming soon", pending.title);
        assertEquals(2, pending.maxAge);
        assertEquals(0, itemCount(pending.id));
        long trailers = lists("upcoming")[0].id;

        // SyncManager schedules the re-sync itself, after Retry-After seconds.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Nothing is started right after the sync; idleUntil waits until the scheduled re-sync
        // service appears, and the next line runs it.
        assertTrue(Host.idleUntil(() -> shadowOf(host.app).peekNextStartedService() != null));
        host.runStartedServices();
        assertEquals(2, results.size());
        assertEquals(SyncResult.SUCCESS, results.get(1));
        assertEquals(2, results.get(1).getDelay());
        // The pending list keeps its key across the re-sync, so the second sync updated the same
        // list rather than adding one.
        assertEquals(pending.key, lists("upcoming")[1].key);
        // The fresh list is kept as it was, not fetched again.
        assertEquals(trailers, lists("upcoming")[0].id);
        assertEquals(1, itemCount(trailers));
        // Still pending: the next re-sync is scheduled too.
        assertTrue(Host.idleUntil(() -> shadowOf(host.app).getNextStartedService() != null));
    }

    @Test
    public void storeFollowsTheBackendWhenSimChangeForcesFullSync() throws Exception {
        sync("games");
        // Rewrites the channel and its top list in the backend's data so that the channel now
        // names one list with one item.
        host.write("channels/games.json", "{\"name\": \"games\", \"lists\": ["
                + "{\"title\": \"Top games\", \"links\": [{\"rel\": \"items\", \"href\": \"/lists/top-games\"}]}]}");
        host.write("lists/top-games.json", "{\"title\": \"Top games\", \"items\": ["
                + "{\"type\": \"application\", \"title\": \"Only one\"}]}");

        // The lists are fresh: the store keeps them until the SIM changes.
        assertEquals(SyncResult.NOT_NECESSARY, sync("games"));
        assertEquals(3, lists("games").length);

        // After the SIM change the sync is a full one, so the store drops the two lists the
        // channel no longer names, and the top list holds only the new item.
        host.setSim("24002");
        assertEquals(SyncResult.SUCCESS, sync("games"));
        ItemListInfo[] lists = lists("games");
        assertEquals(1, lists.length);
        assertEquals(1, itemCount(lists[0].id));
    }
}
