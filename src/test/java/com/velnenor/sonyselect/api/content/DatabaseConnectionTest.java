/*
 * Tests DatabaseConnection on a store filled by a real sync of channel games through Host. It
 * covers asynchronous loads through the loader manager, redelivery after a later sync, parsing
 * rows into Game, and reset. Each test gets a new Host whose backend serves its own copy of the
 * data and is closed in tearDown, so a document written in one test does not reach another.
 */
package com.velnenor.sonyselect.api.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.velnenor.sonyselect.Game;
import com.velnenor.sonyselect.Host;
import com.velnenor.sonyselect.api.content.Contract.ContentUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseConnectionTest {

    private Host host;
    private DatabaseConnection connection;
    /**
     * Every cursor delivered for a loader id, in arrival order; it is a list because a loader
     * delivers again when its data changes, and the redelivery test has to look past the first
     * entry.
     */
    private final Map<Integer, List<Cursor>> loaded = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Syncing before the connection exists means the very first load already finds the stored
        // lists.
        host.sync("games");
        connection = new DatabaseConnection(host.app, Host.AUTHORITY,
                Robolectric.buildActivity(Activity.class).setup().get().getLoaderManager(),
                (id, cursor) -> loaded.computeIfAbsent(id, k -> new ArrayList<>()).add(cursor));
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Cursor await(final int loaderId) throws InterruptedException {
        // Fails the test if nothing arrives within the five seconds of Host.idleUntil; otherwise
        // returns the newest cursor for the id.
        assertTrue(Host.idleUntil(() -> loaded.containsKey(loaderId)));
        return last(loaderId);
    }

    private Cursor last(final int loaderId) {
        List<Cursor> cursors = loaded.get(loaderId);
        return cursors.get(cursors.size() - 1);
    }

    private static String[] titles(final Cursor cursor) {
        List<String> titles = new ArrayList<>();
        for (Game game : DatabaseConnection.parseAllItems(cursor, Game.class)) {
            titles.add(game.title);
        }
        return titles.toArray(new String[0]);
    }

    @Test
    public void loadsListsAndItemsAsynchronously() throws Exception {
        ItemListInfo[] lists = DatabaseConnection.parseAllItemLists(
                await(connection.loadListsCursor("games")));
        // lists[0] is the first list of the channel and lists[1] the second; both are used below
        // by their ids.
        assertEquals(3, lists.length);
        // The personal list is empty: the account has not allowed personal data.
        assertEquals(2, await(connection.loadNonEmptyListsCursor("games")).getCount());

        assertArrayEquals(new String[] {"Space Race", "Block Builder", "Word Hunt"},
                titles(await(connection.loadItemsCursor(lists[0].id))));
        // Of the three items of lists[0], the call with 2 and 1 is expected to give the second and
        // third: two items, starting after the first.
        assertArrayEquals(new String[] {"Block Builder", "Word Hunt"},
                titles(await(connection.loadSubsetItemsCursor(lists[0].id, 2, 1))));
        assertArrayEquals(new String[] {"Harbour Tycoon", "Pixel Golf"},
                titles(await(connection.loadSubsetItemsCursor(lists[1].id, -1, 0))));
        // The first list of channel games is expected to give the same items as loading lists[0]
        // by id.
        assertArrayEquals(new String[] {"Space Race", "Block Builder", "Word Hunt"},
                titles(await(connection.loadFirstListItemsCursor("games"))));
    }

    @Test
    public void loadedListsAreDeliveredAgainWhenASyncChangesThem() throws Exception {
        // The id is kept so that the same loader can be watched after the next sync.
        int loaderId = connection.loadListsCursor("games");
        assertEquals(3, await(loaderId).getCount());

        // Replaces the channel document with one holding a single list, New games, so once the
        // sync applies it the channel has one list row.
        host.write("channels/games.json", "{\"name\": \"games\", \"lists\": [{\"title\": \"New games\","
                + " \"links\": [{\"rel\": \"items\", \"href\": \"/lists/new-games\"}]}]}");
        host.setSim("24002");
        host.sync("games");

        // Polls the newest delivery instead of calling await, which would return at once because a
        // cursor for this id is already recorded.
        assertTrue(Host.idleUntil(() -> last(loaderId).getCount() == 1));
        assertEquals("New games", DatabaseConnection.parseCurrentItemList(await(loaderId)).title);
    }

    @Test
    public void parsesStoredItemsIntoTheAppsItemClassWithTheirLinks() {
        ItemListInfo list;
        ItemListInfo later;
        try (Cursor lists = host.app.getContentResolver().query(
                ContentUri.buildListsForChannelUri(Host.AUTHORITY, "games"), null, null, null, null)) {
            // Reads the first list row, then, after moveToNext, the second; try-with-resources
            // closes the cursor.
            list = DatabaseConnection.parseCurrentItemList(lists);
            lists.moveToNext();
            later = DatabaseConnection.parseCurrentItemList(lists);
        }
        assertTrue(list.valid);
        assertEquals("Top games", list.title);

        try (Cursor items = host.app.getContentResolver().query(
                ContentUri.buildItemsForListUri(Host.AUTHORITY, list.id), null, null, null, null)) {
            Game first = DatabaseConnection.parseCurrentItem(items, Game.class);
            assertEquals("Space Race", first.title);
            assertEquals(4.5, first.rating, 0);
            assertEquals("application", first.type);
            assertEquals(host.url("images/space-race.png"), first.getLinkUrl("icon"));
            assertEquals(host.url("apps/space-race"), first.getLink("store").href);
            // A rel the item has no link for yields an empty string, not null.
            assertEquals("", first.getLinkUrl("video"));

            // All three rows are expected even though parseCurrentItem has already read from this
            // cursor.
            Game[] games = DatabaseConnection.parseAllItems(items, Game.class);
            assertEquals(3, games.length);
            // getLinkUrls returns every link of one rel in order; Word Hunt has two screenshots.
            assertArrayEquals(new String[] {host.url("images/word-hunt-1.png"),
                    host.url("images/word-hunt-2.png")}, games[2].getLinkUrls("screenshot"));
        }
        try (Cursor items = host.app.getContentResolver().query(
                ContentUri.buildItemsForListUri(Host.AUTHORITY, later.id), null, null, null, null)) {
            // A parsed item carries the id of the list its row belongs to.
            assertEquals(later.id, DatabaseConnection.parseCurrentItem(items, Game.class).listId);
        }
        // A null cursor yields an info with valid false rather than an exception.
        assertEquals(false, DatabaseConnection.parseCurrentItemList(null).valid);
    }

    @Test
    public void resetEmptiesTheStoreAndRebuildsItsTables() {
        // The reset is checked in two steps: the generic list URI returns no rows, then a new sync
        // brings channel games back to three lists, so the tables work again.
        DatabaseConnection.reset(host.app, Host.AUTHORITY);

        try (Cursor lists = host.app.getContentResolver().query(
                ContentUri.buildGenericListUri(Host.AUTHORITY), null, null, null, null)) {
            assertEquals(0, lists.getCount());
        }
        host.sync("games");
        try (Cursor lists = host.app.getContentResolver().query(
                ContentUri.buildListsForChannelUri(Host.AUTHORITY, "games"), null, null, null, null)) {
            assertEquals(3, lists.getCount());
        }
    }
}
