/*
 * Checks the two JsonUtils readers against one fixed JSON object: each gives the property only
 * when it has a usable type, and null when the type does not fit or the property is missing, as
 * well as for a null object in getAsString's case.
 */
package com.velnenor.sonyselect.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    private final JsonObject item = JsonParser.parseString(
            "{\"title\": \"Space Race\", \"rating\": 4.5, \"sizes\": [10, 20], \"tags\": [\"a\", 1]}")
            .getAsJsonObject();

    @Test
    public void getAsStringGivesAStringPropertyAndNullOtherwise() {
        assertEquals("Space Race", JsonUtils.getAsString(item, "title"));
        assertNull(JsonUtils.getAsString(item, "rating"));
        assertNull(JsonUtils.getAsString(item, "missing"));
        assertNull(JsonUtils.getAsString(null, "title"));
    }

    @Test
    public void getAsListGivesTheElementsAsTheirTypeAndNullOtherwise() {
        // Numbers become the requested element type. A mixed array converts to String, where 1
        // reads as "1", but gives null as Integer because "a" cannot become one, and a property
        // that is not an array, or is missing, also gives null.
        List<Integer> sizes = JsonUtils.getAsList(item, "sizes", Integer.class, new Gson());
        assertEquals(List.of(10, 20), sizes);
        assertEquals(Integer.valueOf(10), sizes.get(0));
        assertEquals(List.of("a", "1"), JsonUtils.getAsList(item, "tags", String.class, new Gson()));
        assertNull(JsonUtils.getAsList(item, "tags", Integer.class, new Gson()));
        assertNull(JsonUtils.getAsList(item, "title", String.class, new Gson()));
        assertNull(JsonUtils.getAsList(item, "missing", String.class, new Gson()));
    }
}
