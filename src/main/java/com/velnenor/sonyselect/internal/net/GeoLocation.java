/*
 * Finds the device's country by opening a connection to a fixed GeoIP URL and reading the
 * X-Country response header. Any I/O failure is logged and reported as null.
 */
package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.internal.util.Log;
import com.velnenor.sonyselect.internal.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simple util class for fetching the current country from GeoIP server.
 * {@hide}
 */
public class GeoLocation {
    private static final String LOG_TAG = GeoLocation.class.getName();
    private static final String GEOIP_URL = "http://geoip.provider.example";

    /**
     * Fetches the current country from GeoIP server. This request has no parameters and
     * returns the country in the HTTP header "X-Country".
     *
     * @return The country code, or null if it couldn't be determined.
     */
    String getCurrentCountryCode() {
        HttpURLConnection urlConnection = null;
        String geoIpResult = null;
        try {
            URL url = new URL(GEOIP_URL);
            urlConnection = (HttpURLConnection)url.openConnection();
            // Reading a header field sends the request; the result is null when the server omits
            // X-Country.
            geoIpResult = urlConnection.getHeaderField("X-Country");
        } catch (IOException e) {
            Log.d(LOG_TAG, "Couldn't fetch geo IP data", e);
        } finally {
            // The connection is closed whether or not the header was read.
            Utils.closeSilently(urlConnection);
        }
        return geoIpResult;
    }
}
