/*
 * Feeds hand-built SelectResponse objects straight to the response handlers, with no network, and
 * checks how each handler turns a status, body and headers into a model object, a null, a failed
 * flag or an exception. response builds a response for the fixed URL, with headers given as name
 * and value pairs. ERROR is a complete error document whose fields the exception cases check.
 */
package com.velnenor.sonyselect.internal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.internal.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResponseHandlersTest {

    private static final String URL = "http://127.0.0.1/lists/top";

    private static final String ERROR = "{\"systemShutdown\": \"true\", \"errorMessage\": \"down\","
            + " \"endUserTitle\": \"Sorry\", \"endUserMessage\": \"Later\","
            + " \"errorMessageLinks\": [{\"title\": \"Status\", \"rel\": \"status\", \"href\": \"http://s\"}]}";

    /**
     * Package-private so that SelectRequestResponseTest can reuse it. Each header gets a single
     * value, and a repeated name keeps only its last value.
     */
    static SelectResponse response(final int status, final String body, final String... headers) {
        Map<String, List<String>> fields = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            fields.put(headers[i], List.of(headers[i + 1]));
        }
        return new SelectResponse(URL, status, body, fields);
    }

    private static ServerModel.JsonList list(final SelectResponse response) throws SyncException {
        return new ItemListResponseHandler().handleResponse(response);
    }

    @Test
    public void itemListStatusBranches() throws Exception {
        // A 200 response puts the title, the ETag and the Cache-Control max-age into the list, and
        // its key is the hash of the response URL. Each item keeps its type and its whole object,
        // re-serialised compactly, as json.
        ServerModel.JsonList ready = list(response(200,
                "{\"title\": \"Top\", \"types\": [\"video\"], \"items\": [{\"type\": \"video\", \"n\": [1, 2]}]}",
                "ETag", "\"e1\"", "Cache-Control", "max-age=60"));
        assertFalse(ready.failed);
        assertEquals("Top", ready.title);
        assertEquals("\"e1\"", ready.etag);
        assertEquals(60, ready.maxAge);
        assertEquals(Utils.calculateHash(URL), ready.key);
        assertEquals("video", ready.items.get(0).type);
        assertEquals("{\"type\":\"video\",\"n\":[1,2]}", ready.items.get(0).json);

        // A 202 marks the list pending: Retry-After and the title are kept, but items in the body
        // are dropped, and TransportModel.ItemList reports it as pending.
        ServerModel.JsonList pending = list(response(202, "{\"title\": \"Soon\", \"items\": [{}]}",
                "Retry-After", "30"));
        assertEquals(30, pending.retryAfter);
        assertEquals("Soon", pending.title);
        assertTrue(pending.items.isEmpty());
        assertTrue(new TransportModel.ItemList(pending).isPending());

        // A 304 gives a list that is unchanged and not failed and still carries the URL hash as
        // its key.
        ServerModel.JsonList notModified = list(response(304, ""));
        assertFalse(notModified.changed);
        assertFalse(notModified.failed);
        assertEquals(Utils.calculateHash(URL), notModified.key);

        // The item list handler reports failure by flag rather than by exception: a 500, a
        // truncated body, a 302 and a null response all give a failed list.
        assertTrue(list(response(500, ERROR)).failed);
        assertTrue(list(response(200, "{\"items\": [")).failed);
        assertTrue(list(response(302, "")).failed);
        assertTrue(list(null).failed);
    }

    @Test
    public void channelStatusBranches() throws Exception {
        ChannelResponseHandler handler = new ChannelResponseHandler();
        ServerModel.Channel channel = handler.handleResponse(response(200,
                "{\"name\": \"games\", \"lists\": [{\"title\": \"Top\"}]}", "ETag", "\"c1\""));
        assertTrue(channel.modified);
        assertEquals("\"c1\"", channel.etag);
        assertEquals("Top", channel.lists.get(0).title);

        assertFalse(handler.handleResponse(response(304, "")).modified);

        // Unlike the list handler, the channel handler throws: a SyncException carrying the error
        // document's fields for an error status, and Gson's JsonSyntaxException for an unreadable
        // 200 body.
        SyncException error = assertThrows(SyncException.class,
                () -> handler.handleResponse(response(503, ERROR)));
        assertEquals("true", error.getSystemShutdown());
        assertEquals("down", error.getErrorMessage());
        assertEquals("Sorry", error.getEndUserTitle());
        assertEquals("Later", error.getEndUserMessage());
        assertEquals("http://s", error.getLinks().get(0).getHref());

        assertThrows(JsonSyntaxException.class, () -> handler.handleResponse(response(200, "{\"lists\": 1")));
    }

    @Test
    public void rootAndChannelListBranches() throws Exception {
        RootResponseHandler root = new RootResponseHandler();
        // Links are looked up by rel. A malformed 200 body or an empty 500 gives null, while a 404
        // carrying the error document throws.
        assertEquals("http://c", root.handleResponse(response(200,
                "{\"links\": [{\"rel\": \"channels\", \"href\": \"http://c\"}]}")).getLink("channels").href);
        assertNull(root.handleResponse(response(200, "{\"links\": ")));
        assertNull(root.handleResponse(response(500, "")));
        assertEquals("down", assertThrows(SyncException.class,
                () -> root.handleResponse(response(404, ERROR))).getErrorMessage());

        ChannelListResponseHandler channels = new ChannelListResponseHandler();
        // getChannelLinkById matches the channel id and gives null for an unknown one; a malformed
        // body gives null, and an error document with 500 throws.
        ServerModel.ChannelList list = channels.handleResponse(response(200,
                "{\"channels\": [{\"id\": \"games\", \"href\": \"http://g\"}]}", "ETag", "\"l1\""));
        assertEquals("\"l1\"", list.etag);
        assertEquals("http://g", list.getChannelLinkById("games").href);
        assertNull(list.getChannelLinkById("music"));
        assertNull(channels.handleResponse(response(200, "[")));
        assertThrows(SyncException.class, () -> channels.handleResponse(response(500, ERROR)));
    }
}
