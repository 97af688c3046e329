/*
 * Exercises SonySelectProvider through a Robolectric ContentResolver, addressing it only with URIs
 * built by Contract.ContentUri. setUp registers the provider for each test. Each test builds its
 * data with the values and insertList helpers and reads it back one column at a time with column.
 * The tests check inserts, updates and cascading deletes over channels, lists and items, the MIME
 * type reported for each URI, and the subset and list-at-index item queries that depend on list
 * order and on whether a list is empty.
 */
package com.velnenor.sonyselect.api.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.sonyselect.api.content.Contract.ContentUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SonySelectProviderTest {

    /**
     * Passed both to the provider registration and to every ContentUri builder, so each URI in
     * these tests reaches the provider registered in setUp.
     */
    private static final String AUTHORITY = "com.example.app.storefront";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Robolectric creates the provider and binds it to AUTHORITY; without this the resolver
        // below finds no provider for any of the test URIs.
        Robolectric.setupContentProvider(SonySelectProvider.class, AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds ContentValues from alternating key and value arguments, all stored as strings, so
     * callers must pass an even number of arguments.
     */
    private static ContentValues values(final String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * Inserts a list under the channel's lists URI with its key, the upper-cased key as title, and
     * the display order. It takes the new row id from the last segment of the returned URI and
     * bulk-inserts one application item per title, whose content is a small JSON object. It
     * asserts that every item went in and returns the list id for building item URIs.
     */
    private long insertList(final String channel, final String key, final int order, final String... items) {
        Uri uri = resolver.insert(ContentUri.buildListsForChannelUri(AUTHORITY, channel),
                values("key", key, "title", key.toUpperCase(), "display_order", Integer.toString(order)));
        long id = Long.parseLong(uri.getLastPathSegment());
        ContentValues[] rows = new ContentValues[items.length];
        for (int i = 0; i < items.length; i++) {
            rows[i] = values("type", "application", "content", "{\"title\":\"" + items[i] + "\"}");
        }
        assertEquals(items.length, resolver.bulkInsert(ContentUri.buildItemsForListUri(AUTHORITY, id), rows));
        return id;
    }

    /**
     * Queries with no projection, selection or sort order and collects one column of every row as
     * strings, in cursor order; getColumnIndexOrThrow makes a missing column fail the test instead
     * of reading index -1.
     */
    private String[] column(final Uri uri, final String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(c.getColumnIndexOrThrow(column)));
            }
        }
        return values.toArray(new String[0]);
    }

    @Test
    public void crudByContentUri() {
        Uri channel = resolver.insert(ContentUri.buildGenericChannelUri(AUTHORITY),
                values("name", "games", "etag", "e1"));
        // The first channel gets row id 1, and insert returns the id-based channel URI even though
        // the insert went to the generic channel URI.
        assertEquals(ContentUri.buildChannelUri(AUTHORITY, 1), channel);
        long top = insertList("games", "top", 1, "a", "b");
        long fresh = insertList("games", "fresh", 0, "c");

        assertArrayEquals(new String[] {"e1"},
                column(ContentUri.buildChannelWithNameUri(AUTHORITY, "games"), "etag"));
        // A channel's lists come back sorted by display_order: fresh has 0 and top has 1, so FRESH
        // precedes TOP.
        assertArrayEquals(new String[] {"FRESH", "TOP"},
                column(ContentUri.buildListsForChannelUri(AUTHORITY, "games"), "title"));
        assertArrayEquals(new String[] {"{\"title\":\"a\"}", "{\"title\":\"b\"}"},
                column(ContentUri.buildItemsForListUri(AUTHORITY, top), "content"));

        // The title is updated through the list's key, while the order belongs to the
        // channel-to-list mapping and is updated through a URI that names both the channel and the
        // list key.
        assertEquals(1, resolver.update(ContentUri.buildListWithKeyUri(AUTHORITY, "top"),
                values("title", "Top"), null, null));
        assertEquals(1, resolver.update(ContentUri.buildUpdateListChannelMapUri(AUTHORITY, "games", "top"),
                values("display_order", "-1"), null, null));
        // With display_order -1, top now sorts ahead of fresh (0), and it shows the title set
        // through its key.
        assertArrayEquals(new String[] {"Top", "FRESH"},
                column(ContentUri.buildListsForChannelUri(AUTHORITY, "games"), "title"));
        assertEquals(1, resolver.update(channel, values("etag", "e2"), null, null));
        assertArrayEquals(new String[] {"e2"}, column(channel, "etag"));
        // An item that is stored already is linked to the list as it is.
        assertEquals(1, resolver.bulkInsert(ContentUri.buildItemsForListUri(AUTHORITY, fresh),
                new ContentValues[] {values("_id", "1", "type", "application", "content", "{}")}));
        // _id 1 is the first item inserted, the a item of top, so fresh now shows a's stored
        // content rather than the {} that was passed in.
        assertTrue(Arrays.asList(column(ContentUri.buildItemsForListUri(AUTHORITY, fresh), "content"))
                .contains("{\"title\":\"a\"}"));

        // Deleting a list takes its items along; deleting the channel takes its lists.
        assertEquals(1, resolver.delete(ContentUri.buildListUri(AUTHORITY, fresh), null, null));
        // Three items existed (a, b, c) and two remain: deleting fresh removed its own item c but
        // kept a, which top still holds.
        assertEquals(2, column(Uri.parse("content://" + AUTHORITY + "/item"), "content").length);
        assertEquals(1, resolver.delete(ContentUri.buildChannelWithNameUri(AUTHORITY, "games"), null, null));
        // Deleting the channel by name leaves no list anywhere and no items under top's id.
        assertEquals(0, column(ContentUri.buildGenericListUri(AUTHORITY), "key").length);
        assertEquals(0, column(ContentUri.buildItemsForListUri(AUTHORITY, top), "content").length);
    }

    @Test
    public void typesFollowTheUris() {
        // Collection URIs report the cursor.dir prefix and single-row URIs the cursor.item prefix,
        // each followed by the provider's type name. The item subset and list-at-index queries
        // both count as collections, and the reset URI has no type, so getType gives null.
        String dir = "vnd.android.cursor.dir/vnd.com.sonymobile.sonyselect.provider.";
        String item = "vnd.android.cursor.item/vnd.com.sonymobile.sonyselect.provider.";
        assertEquals(dir + "channel", resolver.getType(ContentUri.buildGenericChannelUri(AUTHORITY)));
        assertEquals(item + "channel", resolver.getType(ContentUri.buildChannelWithNameUri(AUTHORITY, "g")));
        assertEquals(dir + "list", resolver.getType(ContentUri.buildNonEmptyListsForChannelUri(AUTHORITY, "g")));
        assertEquals(item + "list", resolver.getType(ContentUri.buildListWithKeyUri(AUTHORITY, "k")));
        assertEquals(dir + "item", resolver.getType(ContentUri.buildSubsetItemsUri(AUTHORITY, 1, 2, 0)));
        assertEquals(dir + "item", resolver.getType(ContentUri.buildItemsForListAtIndexUri(AUTHORITY, "g", 0)));
        assertEquals(item + "item", resolver.getType(ContentUri.buildItemUri(AUTHORITY, 1)));
        assertNull(resolver.getType(ContentUri.buildResetUri(AUTHORITY)));
    }

    @Test
    public void subsetAndFirstListQueries() {
        resolver.insert(ContentUri.buildGenericChannelUri(AUTHORITY), values("name", "games"));
        // empty has the lowest order, so it comes first in the channel, yet it holds no items.
        insertList("games", "empty", 0);
        long full = insertList("games", "full", 1, "a", "b", "c", "d", "e");
        insertList("games", "last", 2, "f");

        // The arguments are list id, count 2 and offset 1, so of a..e this takes b and c. With
        // count -1 and offset 3, the next query takes d and e.
        String[] middle = column(ContentUri.buildSubsetItemsUri(AUTHORITY, full, 2, 1), "content");
        assertArrayEquals(new String[] {"{\"title\":\"b\"}", "{\"title\":\"c\"}"}, middle);
        // A negative count takes all from the offset on.
        assertEquals(2, column(ContentUri.buildSubsetItemsUri(AUTHORITY, full, -1, 3), "content").length);

        // The index counts the channel's non-empty lists only.
        assertEquals(5, column(ContentUri.buildItemsForListAtIndexUri(AUTHORITY, "games", 0), "content").length);
        assertArrayEquals(new String[] {"{\"title\":\"f\"}"},
                column(ContentUri.buildItemsForListAtIndexUri(AUTHORITY, "games", 1), "content"));
        // Index 2 lies past the two non-empty lists, so the query gives no rows rather than
        // failing.
        assertEquals(0, column(ContentUri.buildItemsForListAtIndexUri(AUTHORITY, "games", 2), "content").length);
        assertEquals(2, column(ContentUri.buildNonEmptyListsForChannelUri(AUTHORITY, "games"), "key").length);
        // The index follows the channel's order of its lists.
        resolver.update(ContentUri.buildUpdateListChannelMapUri(AUTHORITY, "games", "last"),
                values("display_order", "-1"), null, null);
        // last now has order -1 and leads the non-empty lists, so index 0 gives its single item f
        // instead of full's five.
        assertArrayEquals(new String[] {"{\"title\":\"f\"}"},
                column(ContentUri.buildItemsForListAtIndexUri(AUTHORITY, "games", 0), "content"));
    }
}
