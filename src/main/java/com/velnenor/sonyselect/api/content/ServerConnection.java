/*
 * Wraps a WebConnection, built from the stored API key, client name and version, to fetch server
 * lists and the personal-data setting. getList builds a connection carrying the requested types
 * and fetches one list. It then turns the list header into an ItemListInfo and each item's JSON
 * into an instance of the requested class with Gson. Any failure in fetching or conversion is
 * logged and yields an ItemList with an invalid info and null items, while the personal-data calls
 * let exceptions reach the caller.
 */
package com.velnenor.sonyselect.api.content;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.internal.net.TransportModel;
import com.velnenor.sonyselect.internal.net.WebConnection;
import com.velnenor.sonyselect.internal.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerConnection {
    private static final String LOG_TAG = ServerConnection.class.getName();

    private final Context context;
    private final String apiKey;
    private final String clientName;
    private final String clientVersion;

    public ServerConnection(Context context,
                            String apiKey,
                            String clientName,
                            String clientVersion) {
        this.context = context;
        this.apiKey = apiKey;
        this.clientName = clientName;
        this.clientVersion = clientVersion;
    }

    /**
     * Fetches the server config for rootUrl and reads only its personal-data flag; network or
     * parse errors propagate to the caller.
     */
    public boolean isPersonalDataAllowed(String rootUrl) throws Exception {
        WebConnection connection = createConnection();

        TransportModel.Config config = connection.fetchConfig(rootUrl);

        return config.personalDataAllowed;
    }

    public void setPersonalDataAllowed(String rootUrl, boolean personalDataAllowed) throws Exception {
        WebConnection connection = createConnection();
        connection.setPersonalDataAllowed(rootUrl, personalDataAllowed);
    }

    /**
     * If fetchList or any item conversion throws, the catch replaces any info already built with
     * an invalid one and items stays null, so callers must check validity before using the items.
     */
    public <T extends Item> ItemList<T> getList(String url, String[] types, Class<T> clazz, boolean personal) {
        WebConnection connection = createConnection(types);

        ItemListInfo info = null;
        List<T> items = null;

        try {

            TransportModel.ItemList list = connection.fetchList(url, personal);
            info = convertToItemListInfo(list);
            items = convertItems(list, clazz);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed getting list for url: " + url, e);
            info = new ItemListInfo(false);
        }

        return new ItemList<>(info, items);
    }

    private WebConnection createConnection(String[] types) {
        return new WebConnection(context,
                apiKey,
                clientName,
                clientVersion,
                types);
    }

    private WebConnection createConnection() {
        return new WebConnection(context,
                apiKey,
                clientName,
                clientVersion);
    }

    /**
     * Items are decoded in server order; one malformed JSON entry is logged with its content and
     * rethrown, which aborts the whole list in getList rather than skipping that entry.
     */
    private <T extends Item> List<T> convertItems(TransportModel.ItemList itemList, Class<T> clazz) {
        List<T> items = new ArrayList<>();
        Gson gson = new Gson();
        for (TransportModel.Item item : itemList.items) {
            T converted = null;
            try {
                converted = gson.fromJson(item.json, clazz);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Failed to get item from json. Content: " + item.json, e);
                throw e;
            }
            items.add(converted);
        }
        return items;
    }

    /**
     * A list flagged as failed becomes an invalid info; otherwise types is flattened with
     * Arrays.toString, so types {"a","b"} are stored as "[a, b]".
     */
    private ItemListInfo convertToItemListInfo(TransportModel.ItemList itemList) {
        if (itemList.failed) {
            return new ItemListInfo(false);
        }
        return new ItemListInfo(itemList.maxAge,
                itemList.key,
                itemList.trackingName,
                itemList.title,
                Arrays.toString(itemList.types));
    }
}
