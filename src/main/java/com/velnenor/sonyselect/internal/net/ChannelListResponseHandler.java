/*
 * Turns a channel-list response into a parsed ServerModel.ChannelList. Only a non-empty body is
 * looked at. A 2xx status is parsed with Gson and stamped with the response's ETag, and a 4xx/5xx
 * status raises SyncException. Every other case (null response, empty body, malformed JSON, any
 * other status) returns null.
 */
package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * This class is responsible for handle responses from Sony Select server for channel list requests.
 * {@hide}
 */
public class ChannelListResponseHandler {

    private static final String LOG_TAG = ChannelListResponseHandler.class.getCanonicalName();

    /**
     * Handle the response
     *
     * @param response
     *            The response that should be handled
     * @return The parsed content
     * @throws SyncException
     *             if the response contains an error status.
     */
    public ServerModel.ChannelList handleResponse(SelectResponse response) throws SyncException {
        final Gson gson = new Gson();
        ServerModel.ChannelList channelList = null;
        // An error status with an empty body is not thrown here; it falls through and returns
        // null, just like a missing response.
        if ((response != null) && response.hasContent()) {
            if (response.hasSuccessStatusCode()) {
                try {
                    channelList = gson.fromJson(response.getContent(), ServerModel.ChannelList.class);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON is only logged, so the caller sees the same null result as
                    // for an empty response.
                    Log.w(LOG_TAG, "Failed to get channelList from json. url: "
                            + response.getRequestUrl() + " Content: " + response.getContent(), e);
                }
                // The ETag is attached only when parsing produced an object, so a null result
                // never carries cache data.
                if (channelList != null) {
                    channelList.etag = response.getEtagHeader();
                }
            } else if (response.hasAnyErrorStatusCode()) {
                throw new SyncException(response, gson);
            }
        }

        return channelList;
    }
}
