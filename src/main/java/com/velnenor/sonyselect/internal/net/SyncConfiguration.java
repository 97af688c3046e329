/*
 * Records the MCC, MNC and locale string so a saved configuration can be compared with the current
 * one. fromContext reads the current values from DeviceInfo and the resource configuration.
 * storeToSharedPreferences saves them to a private "SyncConfig" preferences file, and
 * fromSharedPreferences reads them back, with null for anything never stored. equals compares all
 * three fields null-safely, so a saved and a current instance are unequal as soon as any value
 * differs. reset clears the saved values, so the next read returns an all-null configuration.
 */
package com.velnenor.sonyselect.internal.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.velnenor.sonyselect.internal.util.DeviceInfo;

/**
 * Helper class to easier keep track of a sync configuration (MCC, MNC and locale), which can be
 * stored to and read from shared preferences and compared with the current one.
 * {@hide}
 */
public class SyncConfiguration {
    private static final String SHARED_PREFERENCES_NAME = "SyncConfig";

    private static final String MCC_KEY = "mcc_key";
    private static final String MNC_KEY = "mnc_key";
    private static final String LOCALE_KEY = "locale_key";

    private final String mcc;
    private final String mnc;
    private final String locale;

    /**
     * Private so instances come only from fromContext or fromSharedPreferences.
     */
    private SyncConfiguration(String mcc, String mnc, String locale) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.locale = locale;
    }

    public void storeToSharedPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putString(MCC_KEY, mcc);
        e.putString(MNC_KEY, mnc);
        e.putString(LOCALE_KEY, locale);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following fromSharedPreferences already sees these values.
        e.apply();
    }

    public static SyncConfiguration fromContext(Context context) {
        Configuration androidConfig = context.getResources().getConfiguration();
        DeviceInfo deviceInfo = new DeviceInfo(context);
        // The locale is stored as its toString form, e.g. "en_US".
        return new SyncConfiguration(deviceInfo.getMcc(), deviceInfo.getMnc(), androidConfig.locale.toString());
    }

    public static SyncConfiguration fromSharedPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Missing keys read as null, so a never-stored configuration equals only one whose three
        // values are all null.
        String mcc = preferences.getString(MCC_KEY, null);
        String mnc = preferences.getString(MNC_KEY, null);
        String locale = preferences.getString(LOCALE_KEY, null);

        return new SyncConfiguration(mcc, mnc, locale);
    }

    public static void reset(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.clear();
        // After clearing, fromSharedPreferences returns null for every field until something is
        // stored again.
        e.apply();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes locale, mcc and mnc in that order with the same null handling as equals, so equal
        // objects always produce equal hashes.
        result = prime * result + ((locale == null) ? 0 : locale.hashCode());
        result = prime * result + ((mcc == null) ? 0 : mcc.hashCode());
        result = prime * result + ((mnc == null) ? 0 : mnc.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison is used rather than instanceof, so only another SyncConfiguration
        // can match.
        if (getClass() != obj.getClass())
            return false;
        SyncConfiguration other = (SyncConfiguration) obj;
        if (locale == null) {
            if (other.locale != null)
                return false;
        } else if (!locale.equals(other.locale))
            return false;
        if (mcc == null) {
            if (other.mcc != null)
                return false;
        } else if (!mcc.equals(other.mcc))
            return false;
        if (mnc == null) {
            if (other.mnc != null)
                return false;
        } else if (!mnc.equals(other.mnc))
            return false;
        return true;
    }
}
