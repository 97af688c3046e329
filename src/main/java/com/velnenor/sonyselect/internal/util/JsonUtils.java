/*
 * Reads one named property out of a Gson JsonObject, either as a string or as a typed list,
 * returning null rather than throwing when the object is null, the property is absent or it has
 * the wrong JSON shape.
 */
package com.velnenor.sonyselect.internal.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtils {

    private static final String LOG_TAG = JsonUtils.class.getCanonicalName();

    public static String getAsString(final JsonObject o, final String property) {
        if (o == null) {
            return null;
        }

        final JsonElement prop = o.get(property);
        // Only a JSON string primitive counts here: a number or boolean such as 5 or true fails
        // isString and yields null.
        if (prop != null && prop.isJsonPrimitive()) {
            final JsonPrimitive propPrimitive = prop.getAsJsonPrimitive();
            if (propPrimitive.isString()) {
                return propPrimitive.getAsString();
            }
        }
        return null;
    }

    public static <T> List<T> getAsList(final JsonObject o, final String property, final Class<T> elementType,
            final Gson gson) {
        if (o == null) {
            return null;
        }

        final JsonElement prop = o.get(property);
        if (prop != null && prop.isJsonArray()) {
            List<T> result = null;
            try {
                // The parameterized type makes Gson build elements of elementType, not generic
                // maps.
                result = gson.fromJson(prop, TypeToken.getParameterized(List.class, elementType).getType());
            } catch (final JsonSyntaxException e) {
                // Malformed elements are logged and give null, like a missing array.
                android.util.Log.w(LOG_TAG, "Failed to content from json. Json-content: " + prop, e);
            }
            return result;
        }
        return null;
    }
}
