/*
 * Checks how SelectResponse reads the caching and retry headers and which headers and URLs
 * SelectRequestFactory puts on the requests it builds. The factory reads the default Locale each
 * time it builds a request, so the test that changes the locale relies on tearDown to restore the
 * value saved when the instance was created.
 */
package com.velnenor.sonyselect.internal.net;

import static com.velnenor.sonyselect.internal.net.ResponseHandlersTest.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SelectRequestResponseTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void maxAgeNoCacheAndRetryAfterRules() {
        SelectResponse r = response(200, "{}");
        // The max-age comes from the Cache-Control value. A no-cache directive gives 0 even next
        // to a max-age, and a value without max-age, or a missing header, gives the default.
        assertEquals(300, r.parseMaxAgeHeader("public, max-age=300", 600));
        assertEquals(0, r.parseMaxAgeHeader("no-cache, max-age=300", 600));
        assertEquals(600, r.parseMaxAgeHeader("private", 600));
        assertEquals(600, r.parseMaxAgeHeader(null, 600));
        // The response built here has no Cache-Control header, so the default 600 comes back.
        assertEquals(600, r.getMaxAgeHeader(600));
        assertEquals(SelectResponse.SYNC_TIME_NONE, r.getRetryAfterHeader());
        // A Retry-After that is not a number of seconds counts as absent.
        assertEquals(SelectResponse.SYNC_TIME_NONE, response(202, "", "Retry-After", "soon").getRetryAfterHeader());

        Map<String, List<String>> twice = new HashMap<>();
        twice.put("Retry-After", List.of("5", "7"));
        // With two Retry-After values, the last one, 7, wins.
        assertEquals(7, new SelectResponse("u", 202, "", twice).getRetryAfterHeader());
    }

    @Test
    public void factoryHeadersAndQuery() {
        Locale.setDefault(new Locale("sv", "SE"));
        SelectRequestFactory factory = new SelectRequestFactory("key", "application", "video");
        Map<String, String> headers = factory.createRequest("http://h/x").getHeaders();
        // The content types given after the API key are joined into the Accept media type between
        // select+ and +json.
        assertEquals("application/vnd.sonymobile.select+application+video+json", headers.get("Accept"));
        // Accept-Language is the locale's language and country joined by an underscore, or the
        // language alone when the locale has no country.
        assertEquals("sv_SE", headers.get("Accept-Language"));
        assertEquals("key", headers.get("Api-Key"));
        assertNull(headers.get("Content-Type"));

        // A request built with true gets a Content-Type header and no Accept header.
        Map<String, String> post = new SelectRequestFactory("key").createRequest("http://h/x", true).getHeaders();
        assertEquals("application/vnd.sonymobile.select+json", post.get("Content-Type"));
        assertNull(post.get("Accept"));

        Locale.setDefault(new Locale("sv"));
        assertEquals("sv", factory.createRequest("http://h/x").getHeaders().get("Accept-Language"));

        Map<String, String> query = new LinkedHashMap<>();
        // An empty query map leaves the URL as it is; otherwise the pairs are appended in map
        // order, with a space encoded as %20.
        assertEquals("http://h/x", factory.createRequest("http://h/x", query).getUrl());
        query.put("a", "1 2");
        query.put("b", "3");
        assertEquals("http://h/x?a=1%202&b=3", factory.createRequest("http://h/x", query).getUrl());
    }
}
