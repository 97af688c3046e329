/*
 * Parses the root document response into ServerModel.Root. A non-empty 2xx body is read with Gson,
 * and a non-empty 4xx/5xx body raises SyncException. Everything else (null response, empty body,
 * malformed JSON, other statuses) returns null. Unlike the channel-list handler, no ETag is
 * attached.
 */
package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * This class is responsible for handle responses from Sony Select server for root requests.
 * {@hide}
 */
public class RootResponseHandler {

    private static final String LOG_TAG = RootResponseHandler.class.getCanonicalName();

    /**
     * Handle the response
     *
     * @param response
     *            The response that should be handled
     * @return The parsed content
     * @throws SyncException
     *             if the response contains an error status.
     */
    public ServerModel.Root handleResponse(SelectResponse response) throws SyncException {
        ServerModel.Root root = null;

        final Gson gson = new Gson();
        // An error status with an empty body does not throw; it returns null like a missing
        // response.
        if (response != null && response.hasContent()) {
            if (response.hasSuccessStatusCode()) {
                try {
                    root = gson.fromJson(response.getContent(), ServerModel.Root.class);
                } catch (final JsonSyntaxException e) {
                    // Malformed JSON is only logged, so callers get null in that case as well.
                    Log.w(LOG_TAG,
                            "Failed to get root from json. url:" + response.getRequestUrl()
                                    + " Content: " + response.getContent(), e);
                }
            } else if (response.hasAnyErrorStatusCode()) {
                throw new SyncException(response, gson);
            }
        }
        return root;
    }
}
