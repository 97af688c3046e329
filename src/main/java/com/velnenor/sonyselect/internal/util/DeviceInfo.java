package com.velnenor.sonyselect.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceInfo {
    
    private static final String LOG_TAG = DeviceInfo.class.getCanonicalName();
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Determine if it should be possible to modify the device info for
     * testing purpose.
     * @return true if debug mode is enabled, false otherwise.
     */
    public static boolean isDebugEnabled() {
        return !Build.TYPE.equals("user");
    }

    public String getModel() {
        if (isDebugEnabled()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            String model = sp.getString("pref_model", null);
            if (!TextUtils.isEmpty(model)) {
                return model;
            }
        }
        return Build.MODEL;
    }

    public String getType() {
        if (isDebugEnabled()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            String type = sp.getString("pref_type", null);
            if (!TextUtils.isEmpty(type)) {
                return type;
            }
        }
        return Build.TYPE;
    }

    public boolean hasSimInfo() {
        return !Utils.isEmpty(getMcc());
    }

    public String getMcc() {
        if (isDebugEnabled()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            String mcc = sp.getString("pref_mcc", null);
            if (!TextUtils.isEmpty(mcc)) {
                return mcc;
            }
        }

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getSimOperator();
        return networkOperator != null && networkOperator.length() >= 3 ? networkOperator.substring(0, 3) : null;
    }
    
    public String getMnc() {
        if (isDebugEnabled()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            String mnc = sp.getString("pref_mnc", null);
            if (!TextUtils.isEmpty(mnc)) {
                return mnc;
            }
        }
        
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getSimOperator();
        return networkOperator != null && networkOperator.length() >= 3 ? networkOperator.substring(3) : null;
    }
    
    public String getSpn() {
        if (isDebugEnabled()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            String spn = sp.getString("pref_spn", null);
            if (!TextUtils.isEmpty(spn)) {
                Log.d(LOG_TAG, "Returning Service provider: " + spn);
                return spn;
            }
        }
        
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getSimOperatorName();
    }

    public String getCustomerId() {
        return getSystemProperty("ro.somc.customerid");
    }
    
    public String getCdf() {
        return getSystemProperty("ro.semc.version.cust");
    }

    /**
     * Gets the system property defined by the key.
     * 
     * For the code to work, the method uses reflection to load the SystemProperties class in runtime and
     * gets the "get" function to call (since the class android.os.SystemProperties is only accessible in the 
     * android framework and the methods are hidden).
     *  
     * @param key The system property to get.
     * @return The key system property, or an empty string if the class SystemProperties could not be found
     * 		or the get-method was not accessible or could not be called.
     */
    private String getSystemProperty(String key) throws IllegalArgumentException {
        //Defaulting to empty string
        String ret = "";
        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = {String.class};
            Method get = SystemProperties.getMethod("get", paramTypes);
            Object[] params = {key};
            ret = (String)get.invoke(SystemProperties, params);
        }catch(NoSuchMethodException e){
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        } catch (IllegalAccessException e) {
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        } catch (InvocationTargetException e) {
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG, "Couldn't get system properties.", e);
        }
        return ret;
    }
}
