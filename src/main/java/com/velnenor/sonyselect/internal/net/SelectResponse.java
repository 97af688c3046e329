/*
 * An immutable snapshot of one HTTP exchange: the request URL, status code, body text and header
 * map. The status predicates classify codes for the response handlers. The header getters take the
 * last value of a named header and turn cache directives and Retry-After into integers with
 * fallbacks.
 */
package com.velnenor.sonyselect.internal.net;

import com.velnenor.sonyselect.internal.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents responses from the Sony Select API server. It extracts common properties
 * used when communicating to the Sony Select server.
 * <p/>
 * The content is stored as a String representing the response body
 * <p/>
 * Every SelectResponse contains the following:
 * <li>The originally requested URL</li>
 * <li>HTTP status code of the response</li>
 * <li>The body of the response(the contents of a specific URL)</li> <li>the HTTP headers e-tag,
 * maxAge, retryAfter and status codes</li>
 * {@hide}
 */
public class SelectResponse {

    /**
     * Represents that sync time was not present in the response headers
     */
    public static final int SYNC_TIME_NONE = -1;
    /**
     * Group 1 captures only the digits, e.g. "public, max-age=300" gives "300".
     */
    public static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
    public static final Pattern NO_CACHE = Pattern.compile("no-cache");
    private final String url;
    private final String content;
    private final int statusCode;
    private final Map<String, List<String>> headerFields;

    public SelectResponse(String url, final int statusCode, final String content,
            final Map<String, List<String>> headerFields) {
        this.url = url;
        this.statusCode = statusCode;
        this.content = content;
        this.headerFields = headerFields;
    }

    /**
     * The empty body that SelectRequest builds when there is no stream counts as no content.
     */
    public boolean hasContent() {
        return !Utils.isEmpty(content);
    }

    public String getRequestUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getEtagHeader() {
        return getLastHeader("ETag");
    }

    /**
     * Parses the cache control header to get the maximum age in seconds of the contents of this
     * response. If no max age is found, the default value provided by defaultMaxAge is returned.
     *
     * @param defaultMaxAge
     *            The value returned if no maximum age is found in the cache header.
     * @return the maximum age of the cache
     */
    public int getMaxAgeHeader(int defaultMaxAge) {
        final String cache = getLastHeader("Cache-Control");
        return parseMaxAgeHeader(cache, defaultMaxAge);
    }

    /**
     * no-cache wins over max-age, e.g. "no-cache, max-age=300" returns 0. "max-age=300" returns
     * 300, and a header with neither directive returns defaultMaxAge.
     */
    public int parseMaxAgeHeader(String cache, int defaultMaxAge) {
        if (!Utils.isEmpty(cache)) {
            //check if no caching is allowed
            final Matcher noCacheMatcher = NO_CACHE.matcher(cache);
            if (noCacheMatcher.find()) {
                return 0;
            }
            //check and parse if max age value is included in header
            final Matcher maxAgeMatcher = MAX_AGE_PATTERN.matcher(cache);
            if (maxAgeMatcher.find()) {
                // The digit string goes to Utils.parseInt with defaultMaxAge as its fallback.
                return Utils.parseInt(maxAgeMatcher.group(1), defaultMaxAge);
            }
        }
        return defaultMaxAge;
    }

    public int getRetryAfterHeader() {
        final String retryAfter = getLastHeader("Retry-After");
        // Returns SYNC_TIME_NONE (-1) when the header is absent; otherwise the value goes to
        // Utils.parseInt with that same fallback.
        return Utils.parseInt(retryAfter, SYNC_TIME_NONE);
    }

    /**
     * Get the last value of the header provided by the headerName
     *
     * @return the last string value of the header
     */
    private String getLastHeader(String headerName) {
        String headerValue = null;
        // Lookup uses the map's own key matching, so the names passed in must match how the map
        // stores header names; headerFields must not be null.
        if (headerFields.containsKey(headerName)) {
            List<String> headers = headerFields.get(headerName);
            if (!Utils.isEmpty(headers)) {
                // When a header appears more than once the last value wins, e.g. two ETag entries
                // give the second.
                headerValue = headers.get(headers.size() - 1);
            }
        }
        return headerValue;
    }

    public boolean hasSuccessStatusCode() {
        // 202 also satisfies this range, which is why ItemListResponseHandler checks for pending
        // first.
        return (getStatusCode() >= 200) && (getStatusCode() < 300);
    }

    public boolean hasAnyErrorStatusCode() {
        // Only 400–599 count as errors; 1xx and 3xx codes other than 304 match none of these
        // predicates.
        return (getStatusCode() >= 400) && (getStatusCode() < 600);
    }


    public boolean hasNotModifiedStatusCode() {
        return getStatusCode() == 304;
    }

    public boolean hasPendingStatusCode() {
        return (getStatusCode() == 202);
    }

    private int getStatusCode() {
        return this.statusCode;
    }

}
