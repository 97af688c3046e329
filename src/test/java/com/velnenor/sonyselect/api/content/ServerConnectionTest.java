/*
 * Tests the direct, synchronous calls of ServerConnection against a new backend for each test. It
 * covers fetching a list with its info and items, and the personal-data setting and how it changes
 * a personal list. It also checks lists whose fetch fails, whether the backend answers or cannot
 * be reached at all.
 */
package com.velnenor.sonyselect.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.sonyselect.Game;
import com.velnenor.sonyselect.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    /**
     * Every getList here asks only for application items.
     */
    private static final String[] TYPES = {"application"};

    private Host host;
    private ServerConnection connection;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        connection = new ServerConnection(host.app, "api-key", "example", "1.0");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void getListFetchesAListStraightFromTheBackend() {
        // false: the request goes without the device's account, which this list does not need.
        ItemList<Game> list = connection.getList(host.url("lists/top-games"), TYPES, Game.class, false);

        assertTrue(list.isValid());
        ItemListInfo info = list.getItemListInfo();
        assertEquals("Top games", info.title);
        assertEquals("top_games", info.trackingName);
        assertEquals(3600, info.maxAge);
        assertEquals(3, list.getItems().size());
        assertEquals("Space Race", list.getItems().get(0).title);
        assertEquals(host.url("images/space-race.png"), list.getItems().get(0).getLinkUrl("icon"));
    }

    @Test
    public void personalListShowsItsItemsOnceTheAccountAllowsPersonalData() throws Exception {
        String url = host.url("lists/for-you");
        // On fresh data the account starts without personal data allowed, so the personal list
        // comes back empty even with the account sent.
        assertFalse(connection.isPersonalDataAllowed(host.backend.rootUrl()));
        assertEquals(0, connection.getList(url, TYPES, Game.class, true).getItems().size());

        // The change is made on the backend, so later checks and fetches through the same
        // connection see it.
        connection.setPersonalDataAllowed(host.backend.rootUrl(), true);

        assertTrue(connection.isPersonalDataAllowed(host.backend.rootUrl()));
        assertEquals("Chess Masters", connection.getList(url, TYPES, Game.class, true).getItems().get(0).title);
        // Without the account, the backend can't tell whose list it is.
        assertEquals(0, connection.getList(url, TYPES, Game.class, false).getItems().size());
    }

    @Test
    public void failedListGivesAnInvalidInfo() throws Exception {
        // A URL the backend has no list for yields an ItemList that is invalid and empty, not an
        // exception.
        ItemList<Game> list = connection.getList(host.url("lists/missing"), TYPES, Game.class, false);

        assertFalse(list.isValid());
        assertEquals(0, list.getItems().size());
        // Nor is a list that can't be fetched at all.
        host.close();
        // The host was just closed, which stops the backend; this fetch cannot connect at all and
        // still yields an invalid list.
        assertFalse(connection.getList(host.url("lists/top-games"), TYPES, Game.class, false).isValid());
    }
}
