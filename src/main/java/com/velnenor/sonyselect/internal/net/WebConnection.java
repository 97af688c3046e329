/*
 * Talks to the select server by following links from a root document. The root's "channels" link
 * leads to a channel list, the chosen channel leads to its list links, and each list link leads to
 * an items request. The root's "config" link leads to the personal-data configuration. Requests
 * get query parameters assembled by small helpers from device data, plus the client string. Stored
 * etags are sent as ETag headers, and SyncInfo decides which lists are refetched and which are
 * rebuilt from their link alone. Response handlers parse the JSON, and the results are wrapped in
 * TransportModel objects.
 */
package com.velnenor.sonyselect.internal.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.sonyselect.api.SdkVersion;
import com.velnenor.sonyselect.internal.net.ServerModel.Channel;
import com.velnenor.sonyselect.internal.net.ServerModel.ChannelList;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonLink;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonList;
import com.velnenor.sonyselect.internal.net.ServerModel.JsonListLink;
import com.velnenor.sonyselect.internal.net.TransportModel.ItemList;
import com.velnenor.sonyselect.internal.util.DeviceInfo;
import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class WebConnection {
    private static final String LOG_TAG = WebConnection.class.getName();

    /**
     * Formed as clientName/clientVersion, so "App" and "2.1" give "App/2.1"; it is appended to the
     * SDK tag in each "client" parameter.
     */
    private final String client;
    private SelectRequestFactory requestFactory;
    private GeoLocation geoLocation;
    private DeviceInfo deviceInfo;
    private Context context;
    /**
     * Used only to generate the debug-only random query parameter.
     */
    private Random rnd = new Random();

    public WebConnection(Context context, final String apiKey, final String clientName,
            final String clientVersion, String... contentTypes) {
        this.client = clientName + "/" + clientVersion;
        requestFactory = new SelectRequestFactory(apiKey, contentTypes);
        geoLocation = new GeoLocation();
        deviceInfo = new DeviceInfo(context);
        this.context = context;
    }

    /**
     * Fetches the channel that maps to the channelId, together with its item lists.
     *
     * @param rootUrl the url to the root of select.
     * @return the channel, or null if the root or the channel could not be found.
     */
    public TransportModel.Channel getContent(final String rootUrl,
                                             final String channelId,
                                             final Map<String, SyncInfo> syncInfo,
                                             final String channelEtag)
            throws Exception {
        Log.d(LOG_TAG, "getContent rootUrl: " + rootUrl + " channelId: " + channelId);
        JsonLink channelLink;
        TransportModel.Channel result = null;
        // The root is fetched with model, build type and version parameters; a null root makes
        // this method return null rather than throw.
        ServerModel.Root root = fetchRoot(rootUrl);

        if (root == null) {
            Log.e(LOG_TAG, "Failed getting content because failure to fetch root for url: " + rootUrl);
            return null;
        }

        // The root must carry a "channels" link. A channel id missing from the channel list leaves
        // channelLink null, and the result is then null.
        JsonLink channelListLink = root.getLink("channels");
        ChannelList channelList = fetchChannelList(channelListLink.href);
        channelLink = channelList.getChannelLinkById(channelId);

        if (channelLink != null) {
            // This map holds device, SIM or country, and version parameters. It is shared with
            // fetchChannel and fetchItemLists, and fetchItemLists adds to it again.
            Map<String, String> queryParams = getQueryParameters();
            queryParams.putAll(getSDKAndClientVersionsAsQueryParams());

            Channel channel = fetchChannel(channelLink.href, queryParams, channelEtag);
            List<ItemList> itemLists = fetchItemLists(channel, queryParams, syncInfo);
            // channel.modified here is the value fetchItemLists set: true only if at least one
            // list was fetched, whatever the channel response said.
            result = new TransportModel.Channel(channelLink, itemLists, channel.modified,
                    channel.etag);
        }

        return result;
    }

    public TransportModel.ItemList fetchList(final String url, final boolean personal)
            throws Exception {
        Log.d(LOG_TAG, "fetchList url " + url);
        // Unlike getContent, this request carries only versions and, for personal lists, the
        // accountId; it sends no model, SIM or country parameters.
        Map<String, String> queryParams = getSDKAndClientVersionsAsQueryParams();

        if (personal) {
            queryParams.putAll(getAccountIdAsQueryParams());
        }

        SelectRequest request = requestFactory.createRequest(url, queryParams);
        SelectResponse response = request.get();
        ItemListResponseHandler handler = new ItemListResponseHandler();
        JsonList items = handler.handleResponse(response);
        // If the handler returns null, the result is an ItemList with null fields and the default
        // max age.
        return new TransportModel.ItemList(items);
    }

    /**
     * Walks the channel's list links in order and builds one ItemList per link. A link is fetched
     * when syncInfo has no entry for its key or the entry's doSync is true; otherwise a JsonList
     * is built from the link alone. For example, with links A, B and C where only B has doSync
     * false, A and C are fetched and marked changed, B is not, the orders are 0, 1 and 2, and the
     * channel ends up modified.
     */
    private List<TransportModel.ItemList> fetchItemLists(final Channel channel,
                                                         final Map<String, String> queryParams,
                                                         final Map<String, SyncInfo> syncInfo)
            throws Exception {
        Log.d(LOG_TAG, "fetchItemLists channel " + channel.name);
        List<TransportModel.ItemList> itemLists = new ArrayList<TransportModel.ItemList>();
        queryParams.putAll(getSDKAndClientVersionsAsQueryParams());

        int order = 0;
        // Reset here so that modified reports whether this pass fetched any list, not the channel
        // response's own value.
        channel.modified = false;
        for (JsonListLink listLink : channel.lists) {
            JsonList list;
            SyncInfo info = syncInfo.get(listLink.getKey());

            if (info == null || info.doSync) {
                if (info != null) {
                    // The stored etag is copied onto the link so that createListItemsRequest sends
                    // it as the ETag header.
                    listLink.etag = info.etag;
                }
                list = fetchCompleteItemList(listLink, queryParams);
                // A failed list does not receive the link's key here.
                if (!list.failed) {
                    list.key = listLink.getKey();
                }
                // Set for every fetched list, including failed ones.
                list.changed = true;
                channel.modified = true;
            } else {
                list = new JsonList(listLink);
                list.changed = false;
            }

            // order is the position in channel.lists, starting at 0, for skipped and fetched lists
            // alike.
            list.order = order++;
            itemLists.add(new TransportModel.ItemList(list));
        }

        return itemLists;
    }

    /**
     * Root requests carry only model, build type and version parameters, with no SIM, country or
     * account data.
     */
    private ServerModel.Root fetchRoot(final String url) throws Exception {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.putAll(getModelAsQueryParams());
        queryParams.putAll(getBuildTypeAsQueryParams());
        queryParams.putAll(getSDKAndClientVersionsAsQueryParams());

        SelectRequest request = requestFactory.createRequest(url, queryParams);
        Log.d(LOG_TAG, "fetchRoot url " + request.getUrl());
        SelectResponse response = request.get();
        RootResponseHandler handler = new RootResponseHandler();
        return handler.handleResponse(response);
    }

    private ChannelList fetchChannelList(final String url) throws Exception {
        Log.d(LOG_TAG, "fetchChannelList url " + url);
        // Only the version parameters are sent for the channel list.
        SelectRequest request = requestFactory.createRequest(url, getSDKAndClientVersionsAsQueryParams());
        SelectResponse response = request.get();
        ChannelListResponseHandler handler = new ChannelListResponseHandler();
        return handler.handleResponse(response);
    }

    private Channel fetchChannel(final String url, final Map<String, String> queryParams,
            final String channelEtag) throws Exception {
        SelectRequest request = requestFactory.createRequest(url, queryParams);
        Log.d(LOG_TAG, "fetchChannel url " + request.getUrl());
        // The caller's stored channel etag is sent as an ETag header on every channel fetch.
        request.addHeader("ETag", channelEtag);
        SelectResponse response = request.get();
        ChannelResponseHandler handler = new ChannelResponseHandler();
        return handler.handleResponse(response);
    }

    private JsonList fetchCompleteItemList(final JsonListLink listLink,
                                           final Map<String, String> queryParams)
            throws Exception {
        Log.d(LOG_TAG, "fetchItems listLink " + listLink.title);
        SelectRequest request = createListItemsRequest(listLink, queryParams);
        // When no request can be built, because the link lacks both "items" and "personalitems"
        // links, the handler receives a null response.
        SelectResponse response = (request != null) ? request.get() : null;
        ItemListResponseHandler handler = new ItemListResponseHandler();
        return handler.handleResponse(response);
    }

    /**
     * Returns null when the config endpoint gives no successful, non-empty response. A failed root
     * fetch or malformed config JSON propagates as an exception.
     */
    public TransportModel.Config fetchConfig(final String rootUrl) throws Exception {
        ServerModel.Config config = fetchConfigInternal(rootUrl);
        TransportModel.Config result = null;
        if (config != null){
            result = new TransportModel.Config(config);
        }
        return result;
    }

    /**
     * Changes the users personal data allowed state on server.
     *
     * @param allow true if the user wants to allow their data, otherwise false to not allow
     *              the users data.
     */
    public void setPersonalDataAllowed( final String rootUrl,final boolean allow)
            throws Exception {
        Log.d(LOG_TAG,"Setting personal data, allow = " + allow);
        JsonLink setPersonalDataLink;
        // fetchConfigInternal throws when the root is missing, so null here means the config
        // response was unsuccessful or empty.
        ServerModel.Config config = fetchConfigInternal(rootUrl);
        if (config == null) {
            Log.d(LOG_TAG, "Failed setting personal data, rootUrl = null.");
            return;
        }

        // No request is sent when the server already holds the wanted state.
        if (config.personalDataAllowed == allow) {
            return;
        }
        // The POST target is the config's "allowpersonaldata" or "disallowpersonaldata" link,
        // chosen by the wanted state.
        if (allow) {
            setPersonalDataLink = ServerModel.getFirstLink(config.links, "allowpersonaldata");
        } else {
            setPersonalDataLink = ServerModel.getFirstLink(config.links, "disallowpersonaldata");
        }

        SelectRequest request = requestFactory.createRequest(setPersonalDataLink.href, true);
        // The body is the accountId JSON, and any non-success status becomes an IOException.
        SelectResponse response = request.post(getAccountIdAsJson());

        if (!response.hasSuccessStatusCode()) {
            throw new IOException("Could not change personal data allowed state");
        }
    }

    /**
     * Fetches the root from the given URL, then follows its "config" link and finally returns
     * an {@link ServerModel.Config} object.
     */
    private ServerModel.Config fetchConfigInternal(final String rootUrl) throws Exception {
        Log.d(LOG_TAG, "Fetching config for internal url: " + rootUrl);
        // Unlike getContent, a missing root throws a RuntimeException here.
        ServerModel.Root root = fetchRoot(rootUrl);
        if (root == null) {
            throw new RuntimeException("Failed fetching config internal for url: " + rootUrl);
        }

        JsonLink configLink = root.getLink("config");

        // Config requests carry the accountId plus versions, but no device or location parameters.
        Map<String, String> queryParams = getAccountIdAsQueryParams();
        queryParams.putAll(getSDKAndClientVersionsAsQueryParams());
        SelectRequest request = requestFactory.createRequest(configLink.href, queryParams);
        SelectResponse response = request.get();

        // Parsing happens only for a non-null response with a success status and content; anything
        // else returns null.
        if (response != null && response.hasSuccessStatusCode() && response.hasContent()) {
            Gson gson = new Gson();
            String body = response.getContent();
            ServerModel.Config config = null;
            try {
                config = gson.fromJson(body, ServerModel.Config.class);
            } catch (JsonSyntaxException e) {
                Log.e(LOG_TAG, "Failed to get config from json. " +
                        "url: " + response.getRequestUrl() + " " +
                        "Content: " + response.getContent(), e);
                // Malformed JSON is logged with the request URL and body, then rethrown to the
                // caller.
                throw e;
            }
            return config;
        }
        return null;
    }

    /**
     * Builds the items request for one list link. An "items" link wins over a "personalitems"
     * link. The personal branch adds the accountId, which a listParams entry can override because
     * listParams is put in afterwards. Both branches copy listParams into a new map, so the
     * caller's map is never modified. Returns null for a null link or for one with neither link.
     */
    private SelectRequest createListItemsRequest(final JsonListLink listLink,
                                                 final Map<String, String> listParams) {
        Log.d(LOG_TAG, "Create list item request: " + listLink);
        if (listLink == null) {
            return null;
        }

        String url = null;
        Map<String, String> queryParams = null;

        if (ServerModel.hasLinkWithRel(listLink.links, "items")) {
            queryParams = new HashMap<String, String>(listParams);
            url = ServerModel.getFirstLink(listLink.links, "items").href;
        } else if (ServerModel.hasLinkWithRel(listLink.links, "personalitems")) {
            queryParams = getAccountIdAsQueryParams();
            queryParams.putAll(listParams);
            url = ServerModel.getFirstLink(listLink.links, "personalitems").href;
        }

        if (url == null) {
            Log.d(LOG_TAG, "Couldn't construct request for getting items from list: " + listLink);
            return null;
        }

        SelectRequest request = requestFactory.createRequest(url, queryParams);

        // The ETag header is sent only when the link carries a non-empty etag, as copied from
        // SyncInfo.
        if (!Utils.isEmpty(listLink.etag)) {
            request.addHeader("ETag", listLink.etag);
        }

        return request;
    }

    private static final String MCC = "mcc";
    private static final String MNC = "mnc";
    private static final String SPN = "spn";
    private static final String CC = "cc";
    private static final String CID = "cid";
    private static final String CDF = "cdf";

    /**
     * Always includes the model, build type, CID and CDF values. With SIM info on the device, the
     * MCC, MNC and SPN values are added. Without it, the CC key gets the current country code, or
     * is left out when no code is found.
     */
    private Map<String, String> getQueryParameters() {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.putAll(getModelAsQueryParams());
        queryParams.putAll(getBuildTypeAsQueryParams());

        if (deviceInfo.hasSimInfo()) {
            queryParams.put(MCC, deviceInfo.getMcc());
            queryParams.put(MNC, deviceInfo.getMnc());
            queryParams.put(SPN, deviceInfo.getSpn());

        } else { // No siminfo on device, fall back to the current country code
            Log.d(LOG_TAG, "Device has NO siminfo.");
            String countryCode = geoLocation.getCurrentCountryCode();
            if (Utils.isEmpty(countryCode)) {
                Log.i(LOG_TAG, "No country code found.");
            } else {
                queryParams.put(CC, countryCode);
            }
        }
        queryParams.put(CID, deviceInfo.getCustomerId());
        queryParams.put(CDF, deviceInfo.getCdf());
        return queryParams;
    }

    private Map<String, String> getSDKAndClientVersionsAsQueryParams() {
        Map<String, String> queryParams = new HashMap<String, String>();
        // With SDK version 3.0 and client App/2.1, the value is "SonySelectSDK/3.0 App/2.1".
        queryParams.put("client", "SonySelectSDK/" + SdkVersion.getVersion() + " " + client);

        // When DeviceInfo reports debug enabled and the pref_bypass_server_cache preference is
        // set, a fresh random key and value are added, so every request URL differs.
        if (DeviceInfo.isDebugEnabled()) {
            //ONLY DEBUG
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean bypass = sp.getBoolean("pref_bypass_server_cache", false);
            if (bypass) {
                queryParams.put("random_param_" + Math.abs(rnd.nextLong()),
                                "random_value_" + Math.abs(rnd.nextLong()));
            }
            //END ONLY DEBUG
        }
        return queryParams;
    }

    private Map<String, String> getModelAsQueryParams() {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("model", deviceInfo.getModel());
        return queryParams;
    }

    private Map<String, String> getBuildTypeAsQueryParams() {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("androidbuildtype", deviceInfo.getType());
        return queryParams;
    }

    /**
     * The accountId is the Android ID as reported by DeviceInfo.
     */
    private Map<String, String> getAccountIdAsQueryParams() {
        Map<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("accountId", deviceInfo.getAndroidId());
        return queryParams;
    }

    /**
     * Produces {"accountId":"<id>"} as the POST body for setPersonalDataAllowed.
     */
    private String getAccountIdAsJson() {
        return "{\"accountId\":\"" + deviceInfo.getAndroidId() + "\"}";
    }

}
