/*
 * Converts item-list responses into ServerModel.JsonList objects without ever throwing on a bad
 * status. handleResponse picks a branch by status code, and failures are marked with the failed
 * flag instead. parseItemList does the work in two passes. Gson reads the list metadata, the cache
 * headers are stamped on, and then the raw JSON is walked again so each item keeps its own JSON
 * text.
 */
package com.velnenor.sonyselect.internal.net;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.api.content.ItemListInfo;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is responsible for handle responses from Sony Select server for item list requests.
 * {@hide}
 */
public class ItemListResponseHandler {

    private static final String LOG_TAG = ItemListResponseHandler.class.getName();

    /**
     * Handle the response
     *
     * @param response
     *            The response to handle
     * @return The parsed content
     * @throws SyncException
     *             if the response contains an error status.
     */
    public ServerModel.JsonList handleResponse(SelectResponse response) throws SyncException {
        ServerModel.JsonList itemList;
        if (response != null) {
            final String url = response.getRequestUrl();
            // 202 must be tested before the general 2xx branch because it also counts as a success
            // code; a pending list keeps header metadata but gets no items.
            if (response.hasPendingStatusCode()) {
                Log.d(LOG_TAG, "Found pending list: " + url);
                itemList = parseItemList(response, false);
            } else if (response.hasSuccessStatusCode() && response.hasContent()) {
                itemList = parseItemList(response, true);
            } else if (response.hasNotModifiedStatusCode()) {
                Log.d(LOG_TAG, "Found not modified list, use cached list: " + url);
                // A 304 body is normally empty, so the Gson parse yields null and parseItemList
                // substitutes a fresh list that still carries the headers.
                itemList = parseItemList(response, false);
                itemList.changed = false;
            } else if (response.hasAnyErrorStatusCode()) {
                Log.d(LOG_TAG, "Found error when getting list: " + url);
                // Error statuses produce a failed, empty list here rather than a SyncException as
                // in the other handlers.
                itemList = new ServerModel.JsonList(null);
                itemList.failed = true;
            } else {
                Log.d(LOG_TAG, "Found \"This-should-never-happen\" list: " + url);
                itemList = new ServerModel.JsonList(null);
                itemList.failed = true;
            }
        } else {
            itemList = new ServerModel.JsonList(null);
            itemList.failed = true;
        }
        if (itemList == null || itemList.items == null) {
            Log.d(LOG_TAG, "List is empty/null.");
        } else {
            Log.d(LOG_TAG, "List contains: " + itemList.items.size() + " items.");
        }
        return itemList;
    }

    /**
     * With fillContent false only the header metadata is filled in and items stays empty.
     */
    private ServerModel.JsonList parseItemList(SelectResponse response, boolean fillContent) {
        ServerModel.JsonList itemList = null;
        try {
            final Gson gson = new Gson();
            final String json = response.getContent();
            final String url = response.getRequestUrl();

            itemList = gson.fromJson(json, ServerModel.JsonList.class);
            // An empty body (e.g. not modified or pending) parses to null
            if (itemList == null) {
                itemList = new ServerModel.JsonList(null);
            }
            itemList.etag = response.getEtagHeader();
            // The default is 600 seconds when Cache-Control has no max-age; no-cache yields 0.
            // retryAfter is -1 when the header is absent.
            itemList.maxAge = response.getMaxAgeHeader(ItemListInfo.DEFAULT_MAX_AGE);
            itemList.retryAfter = response.getRetryAfterHeader();
            // The key is derived only from the request URL, so the same URL always maps to the
            // same key.
            itemList.key = Utils.calculateHash(url);
            if (itemList.items == null) {
                itemList.items = new ArrayList<ServerModel.JsonItem>();
            } else {
                // Any items Gson placed here are dropped so that every item comes from the raw
                // pass below, which also records its JSON text.
                itemList.items.clear();
            }
            if (fillContent) {
                final JsonParser parser = new JsonParser();
                // The body is parsed a second time as a tree so each item element can be kept
                // verbatim.
                final JsonObject listAsJsonObject = (JsonObject) parser.parse(json);

                final JsonArray itemsAsJsonArray = listAsJsonObject.getAsJsonArray("items");
                // A body without an "items" array yields an empty iterator and therefore an empty
                // list.
                final Iterator<JsonElement> itemsIterator = itemsAsJsonArray != null
                        ? itemsAsJsonArray.iterator()
                        : new Utils.EmptyIterator<JsonElement>();
                while (itemsIterator.hasNext()) {
                    final JsonElement i = itemsIterator.next();
                    final ServerModel.JsonItem item = gson.fromJson(i, ServerModel.JsonItem.class);
                    // Stores the element's compact JSON form, e.g. {"id":1,"name":"a"}, alongside
                    // the parsed fields.
                    item.json = i.toString();
                    itemList.items.add(item);
                }
            }
        } catch (final JsonSyntaxException e) {
            final String url = response.getRequestUrl();
            Log.e(LOG_TAG, "Couldn't parse json list. url: " + url
                    + " content: " + response.getContent(), e);
            // A syntax error in either pass discards everything built so far, including the ETag
            // and max-age, and returns a failed empty list.
            itemList = new ServerModel.JsonList(null);
            itemList.failed = true;
        }
        return itemList;
    }
}
