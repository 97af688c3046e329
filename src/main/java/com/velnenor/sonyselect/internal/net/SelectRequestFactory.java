/*
 * Builds SelectRequest objects that carry the backend's standard headers. The constructor turns
 * the requested content types into one vendor media-type string once. Every createRequest then
 * builds a new HashMap with User-Agent, either Accept or Content-Type set to that string,
 * Accept-Language from the default locale, and Api-Key. The query-parameter overload first
 * rewrites the URL and then goes through the same path. Because each request gets its own map,
 * headers added to one request never leak into another.
 */
package com.velnenor.sonyselect.internal.net;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velnenor.sonyselect.internal.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is responsible for building specific requests towards the Sony Select backend.
 * Everything from custom headers and accept types are set by this class.
 * Java version for what is being sent in User-Agent header
 * Android version for what is being sent in User-Agent header
 * Device model for what is being sent in User-Agent header
 * Manufacturer for what is being sent in User-Agent header
 * Build id for what is being sent in User-Agent header
 * Accept header for requests to server. Should always end with json.
 * {@hide}
 */
public class SelectRequestFactory {

    private static final String LOG_TAG = SelectRequestFactory.class.getName();

    /**
     * Falls back to an empty string when the VM property is missing, leaving "Dalvik/" followed
     * directly by "(".
     */
    private static final String JAVA_VERSION =
            System.getProperty("java.vm.version", "");
    private static final String ANDROID_VERSION = android.os.Build.VERSION.RELEASE;
    private static final String DEVICE = Build.MODEL;
    /**
     * Spaces are removed, e.g. "Maker Name" becomes "MakerName", so the token before "/" holds no
     * spaces.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER.replace(" ", "");
    private static final String BUILD_ID = android.os.Build.ID;
    /**
     * Built once at class load, e.g. "Dalvik/2.1.0(Linux; U; Android 9; M1 Maker/B1)"; there is no
     * space between the version and "(".
     */
    private static final String USER_AGENT = "Dalvik/" + JAVA_VERSION
            + "(Linux; U; Android " + ANDROID_VERSION + "; " + DEVICE + " "
            + MANUFACTURER + "/" + BUILD_ID + ")";
    /**
     * Every computed content-type string starts with this prefix and ends in "+json".
     */
    private static final String ACCEPT = "application/vnd.sonymobile.select+";

    private final String contentTypes;
    private final String apiKey;

    /**
     * Construct a new {@code SelectRequestFactory} responsible to build up requests towards the
     * server
     *
     * @param apiKey
     *            The API-key to authenticate with the backend
     * @param contentTypes
     *            The contents wanted for the response
     */
    public SelectRequestFactory(String apiKey, String... contentTypes) {
        this.apiKey = apiKey;
        String types;
        if (Utils.isEmpty(contentTypes)) {
            // With no content types the header is just the prefix plus "json".
            types = ACCEPT + "json";
        } else {
            // Traced with {"channel", "items"}: Arrays.toString gives "[channel, items]",
            // stripping brackets and whitespace gives "channel,items", and replacing commas gives
            // "channel+items", so the header becomes the prefix plus "channel+items+json".
            // Whitespace inside a type name is removed too.
            final String array = Arrays.toString(contentTypes);
            //Remove special characters
            final String string = array.replaceAll("[\\[\\]\\s]","");
            //Format the parameters to a valid accept string.
            final String httpContentTypes = string.replaceAll(",", "+");
            types = ACCEPT + httpContentTypes + "+json";
        }

        this.contentTypes = types;
    }

    /**
     * Create new {@code SelectRequest} to be sent to Sony Select server with the specified url and
     * headers
     *
     * @param url
     *            a non null url to use for the request
     * @return the newly built request
     */
    public SelectRequest createRequest(String url) {
        // Uses the default false, so the content types go in the Accept header.
        return createRequest(url, false);
    }

    /**
     * Create new {@code SelectRequest} to be sent to Sony Select server with the specified url and
     * headers
     *
     * @param url
     *            a non null url to use for the request
     * @param forceHeaderContentTypeInsteadOfAccept
     *            if true, the selectContentTypes will be an argument to the content type header
     *            instead of the accept header.
     * @return the newly built request
     */
    public SelectRequest createRequest(String url, boolean forceHeaderContentTypeInsteadOfAccept) {
        // A new header map per call keeps later addHeader calls on one request from affecting
        // other requests.
        Map<String, String> headers = buildHeaders(forceHeaderContentTypeInsteadOfAccept);
        return new SelectRequest(url, headers);
    }

    /**
     * Create a request to be sent to Sony Select server with the added query parameters
     * Ex:
     * <p>
     * <li>
     * {@code createRequest("http://example.com/foo.json", <"key1":"val1">)} => {@code
     * "http://example.com/foo.json?key1=val1"}</li>
     * <li>
     * {@code createRequest("http://example.com/foo.json", <"key1":"val1", "key2":"val2">)} =>{@code
     * "http://example.com/foo.json?key1=val1&key2=val2"}</li>
     * </p>
     *
     * @param url
     *            A non null url to use for the request
     * @param queryParameters
     *            The key-value-pairs to add to the query part of the url
     * @return the newly built request
     */
    public SelectRequest createRequest(String url, Map<String, String> queryParameters) {
        final String resultUrl;
        // Null or empty parameters leave the URL exactly as given.
        if (Utils.isEmpty(queryParameters)) {
            resultUrl = url;
        } else {
            resultUrl = addQueryParamsToUrl(url, queryParameters);
        }
        return createRequest(resultUrl);
    }

    private String addQueryParamsToUrl(String url, Map<String, String> queryParameters) {
        Uri.Builder builder = Uri.parse(url).buildUpon();

        for (Map.Entry<String, String> queryParameter : queryParameters.entrySet()) {
            // Uri.Builder encodes each key and value and appends them after any existing query;
            // their order follows the map's iteration order.
            builder.appendQueryParameter(queryParameter.getKey(), queryParameter.getValue());
        }
        return builder.build().toString();

    }

    /**
     * Builds the headers to be sent with the request
     */
    private Map<String, String> buildHeaders(boolean forceHeaderContentTypeInsteadOfAccept) {
        final Map<String, String> headers = new HashMap<String, String>();
        setUserAgentHeader(headers);

        // When true, only Content-Type carries the vendor type and no Accept header is set at all.
        if (forceHeaderContentTypeInsteadOfAccept) {
            setContentTypeHeader(headers, contentTypes);
        } else {
            setAcceptHeader(headers, contentTypes);
        }

        // The default locale is read on every request, so a locale change applies to the next
        // request built.
        setAcceptLanguageHeader(headers, Locale.getDefault());
        setAuthorizationHeader(headers, apiKey);
        return headers;
    }

    private void setUserAgentHeader(Map<String, String> headers) {
        Log.v(LOG_TAG, "Setting select requests User-Agent: " + USER_AGENT);
        headers.put("User-Agent", USER_AGENT);
    }

    private void setAcceptHeader(Map<String, String> headers, String contentTypes) {
        headers.put("Accept", contentTypes);
    }

    private void setContentTypeHeader(Map<String, String> headers, String contentTypes) {
        headers.put("Content-Type", contentTypes);
    }

    /**
     * Joins language and country with an underscore, e.g. en/US gives "en_US" and a language-only
     * locale gives "en"; with no language the header is left out even if a country is set.
     */
    private void setAcceptLanguageHeader(Map<String, String> headers, Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String acceptLanguage = null;
        if (!Utils.isEmpty(language)) {
            acceptLanguage = language;
        }
        if (!Utils.isEmpty(acceptLanguage)) {
            if (!Utils.isEmpty(country)) {
                acceptLanguage = acceptLanguage + '_' + country;
            }
            Log.v(LOG_TAG, "Setting select requests Accept-Language: " + acceptLanguage);
            headers.put("Accept-Language", acceptLanguage);
        }
    }

    private void setAuthorizationHeader(Map<String, String> headers, String apiKey) {
        // The key is sent as an Api-Key header; a null key is stored in the map as null.
        headers.put("Api-Key", apiKey);
    }
}
