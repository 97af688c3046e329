package com.velnenor.sonyselect.internal.util;

import android.database.Cursor;
import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Small helpers shared by the SDK. Null counts as empty everywhere.
 * {@hide}
 */
public final class Utils {

    private Utils() {
        // Static methods only
    }

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(final Uri uri) {
        return uri == null || uri.toString().length() == 0;
    }

    public static boolean isEmpty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * A cursor is empty when it is null or holds no rows.
     */
    public static boolean isEmpty(final Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }

    public static boolean isEmpty(final Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isAnyEmpty(final String... strings) {
        if (strings == null) {
            return true;
        }
        for (String s : strings) {
            if (isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    public static void closeSilently(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException | RuntimeException e) {
                // Nothing to do
            }
        }
    }

    public static void closeSilently(final HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (RuntimeException e) {
                // Nothing to do
            }
        }
    }

    /**
     * @return the number in the text, or the fallback when the text is null or no number.
     */
    public static int parseInt(final String s, final int fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Calculates a stable hash of the text, as lower case hex digits.
     */
    public static String calculateHash(final String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            final byte[] hash = digest.digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(String.valueOf(s).hashCode());
        }
    }

    /**
     * An iterator without elements.
     */
    public static final class EmptyIterator<T> implements Iterator<T> {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public T next() {
            throw new NoSuchElementException();
        }
    }
}
