/*
 * Performs one HTTP call to the backend for a fixed URL and header map. get() and post() both open
 * a fresh HttpURLConnection through connectToServer, which applies the method, timeouts and
 * headers. post() optionally writes a UTF-8 body before the status is read. The status, body text
 * and header fields are wrapped in a SelectResponse, and the connection is closed in every case.
 * Any failure along the way is rethrown as an IOException. Since each call opens its own
 * connection, the same request object can be sent again.
 */
package com.velnenor.sonyselect.internal.net;

import android.util.Log;

import com.velnenor.sonyselect.internal.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * This class represents requests sent to Sony Select API server. It strongly correlates to
 * {@link SelectRequestFactory}
 * {@hide}
 */
public class SelectRequest {

    /**
     * Both timeouts are 30 seconds, applied separately to connecting and to each read.
     */
    private static final int CONNECTION_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final String LOG_TAG = SelectRequest.class.getCanonicalName();

    /**
     * The map is used as passed in, so addHeader changes what every later get() or post() sends;
     * addHeader needs a non-null map, while connectToServer skips a null one.
     */
    private final Map<String, String> headers;
    private final String url;

    SelectRequest(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Send a POST request towards the Sony Select backend.
     *
     * @param postdata
     *            The data that should be sent to the server, if the data is {@code null} no data is
     *            sent.
     * @return the received response
     * @throws IOException
     *             If an error occurred when sending the request to the server
     */
    public SelectResponse post(String postdata) throws IOException {
        Log.d(getClass().getName(), "Posting data: " + postdata);

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = connectToServer("POST");

            // With null postdata setDoOutput is never called, so the POST goes out without a body.
            if (postdata != null) {
                writeData(urlConnection, postdata);
            }

            // The body must be fully written before this call, because reading the status
            // completes the request.
            int statusCode = urlConnection.getResponseCode();
            Log.d(getClass().getName(), "Got status code " + statusCode
                    + " when accessing " + url);
            String content = getContentBody(urlConnection);
            // Any status other than exactly 200, including other 2xx codes, has its body logged as
            // a warning.
            if (statusCode != 200) {
                Log.w(LOG_TAG, "getContentBody: " + content);
            }
            // The header fields are copied into the response before the finally block closes the
            // connection.
            return new SelectResponse(url, statusCode, content, urlConnection.getHeaderFields());
        } catch (Exception e) {
            Log.d(getClass().getName(), "Got exception in POST request to server.",
                    e);
            throw new IOException("Got exception in POST request to server.", e);
        } finally {
            Utils.closeSilently(urlConnection);
        }
    }

    /**
     * Send a GET request towards the Sony Select backend
     *
     * @return the received response
     * @throws IOException
     *             If an error occurred when sending the request to the server
     */
    public SelectResponse get() throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = connectToServer("GET");

            int statusCode = urlConnection.getResponseCode();
            Log.d(getClass().getName(), "Got status code " + statusCode
                    + " when accessing " + url);
            String content = getContentBody(urlConnection);
            if (statusCode != 200) {
                Log.w(LOG_TAG, "getContentBody: " + content);
            }
            return new SelectResponse(url, statusCode, content, urlConnection.getHeaderFields());
        } catch (Exception e) {
            Log.d(getClass().getName(), "Got exception in GET request to server.",
                    e);
            throw new IOException("Got exception in GET request to server.", e);
        } finally {
            Utils.closeSilently(urlConnection);
        }

    }

    /**
     * A malformed URL raises MalformedURLException, an IOException, before any connection is
     * opened.
     */
    private HttpURLConnection connectToServer(String requestMethod) throws IOException {
        URL serverUrl = new URL(url);
        Log.d(LOG_TAG, "Connecting to server with url: " + serverUrl);
        HttpURLConnection urlConnection = (HttpURLConnection)serverUrl.openConnection();
        urlConnection.setRequestMethod(requestMethod);
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
        urlConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
        if (headers != null) {
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                // Header values are not logged since they include the API key
                Log.v(LOG_TAG, "Adding request property(header). key:"
                        + header.getKey());
                // Each map key is unique, so every header is added exactly once per connection.
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }
        }
        return urlConnection;
    }

    private void writeData(HttpURLConnection urlConnection, String postdata) throws IOException {
        OutputStreamWriter out = null;
        // Output must be enabled before getOutputStream is requested.
        urlConnection.setDoOutput(true);
        try {
            out = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            out.append(postdata);
            out.flush();
        } finally {
            Utils.closeSilently(out);
        }
    }

    private String getContentBody(HttpURLConnection urlConnection) throws IOException {
        BufferedReader bufferedReader = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // Called after the status was already read by the caller, so it returns that same
            // status.
            final int statusCode = urlConnection.getResponseCode();
            InputStream inputstream;
            if (hasSuccessStatusCode(statusCode)) {
                inputstream = urlConnection.getInputStream();
            } else {
                // For non-2xx statuses the body is read from the error stream instead of the input
                // stream.
                inputstream = urlConnection.getErrorStream();
            }
            // The error stream is null when there is no error body (e.g. not modified)
            if (inputstream != null) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputstream));
                String line = "";
                // readLine strips line breaks and lines are joined without separators, e.g.
                // "{\n\"a\":1\n}" becomes "{\"a\":1}"; JSON still parses, but multi-line text
                // loses its breaks.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
            return stringBuilder.toString();

        } finally {
            Utils.closeSilently(bufferedReader);
        }
    }

    /**
     * Same 200–299 range as SelectResponse.hasSuccessStatusCode.
     */
    private boolean hasSuccessStatusCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

}
