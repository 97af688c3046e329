/*
 * Parses a single-channel response into a ServerModel.Channel. Unlike the list handler it never
 * returns null. It starts from an empty Channel and either replaces it with the parsed body
 * (marked modified) or marks it unmodified on 304. Error statuses raise SyncException, and
 * malformed JSON is rethrown to the caller.
 */
package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * This class is responsible for handle responses from Sony Select server for channel requests.
 * {@hide}
 */
public class ChannelResponseHandler {

    private static final String LOG_TAG = ChannelResponseHandler.class.getName();

    /**
     * Handle the response
     *
     * @param response
     *            The response that should be handled
     * @return The parsed content
     * @throws Exception
     *             if the response contains an error status.
     */
    public ServerModel.Channel handleResponse(SelectResponse response) throws Exception {
        final Gson gson = new Gson();
        // This default is what comes back for a null response, a 2xx with an empty body, or a
        // status that is neither success, 304 nor error; its modified flag is not set by this
        // method in those cases.
        ServerModel.Channel channel = new ServerModel.Channel();
        if (response != null) {
            // Read before the status checks but applied only to a successfully parsed 2xx body.
            final String eTag = response.getEtagHeader();

            if (response.hasSuccessStatusCode()) {
                if (response.hasContent()) {
                    try {
                        channel = gson.fromJson(response.getContent(), ServerModel.Channel.class);
                    } catch (JsonSyntaxException e) {
                        Log.w(LOG_TAG, "Failed to get channel from json. url: "
                                + response.getRequestUrl() + " Content: " + response.getContent(), e);
                        // Rethrowing lets JsonSyntaxException reach the caller, which is why the
                        // method declares the broad Exception.
                        throw e;
                    }
                    channel.etag = eTag;
                    channel.modified = true;
                }
            } else if (response.hasNotModifiedStatusCode()) {
                Log.d(LOG_TAG, "Found not modified channel, use cached channel.");
                // The returned Channel carries no parsed content or ETag here, only modified =
                // false.
                channel.modified = false;
            } else if (response.hasAnyErrorStatusCode()) {
                throw new SyncException(response, gson);
            }
        }

        return channel;
    }
}
