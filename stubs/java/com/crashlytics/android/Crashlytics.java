package com.crashlytics.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Fabric's Crashlytics kit (com.crashlytics.sdk.android:crashlytics, not served).
 * Keeps the custom keys and user id that a crash report would carry, and writes logged
 * exceptions to the Android log instead of sending them.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static final Map<String, Object> keys = new LinkedHashMap<>();
    private static String userIdentifier;

    public static synchronized void setBool(String key, boolean value) {
        keys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal (user " + userIdentifier + ", keys " + keys + ")", throwable);
    }
}
