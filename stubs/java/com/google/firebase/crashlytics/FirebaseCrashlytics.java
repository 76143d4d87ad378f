// Stand-in for Firebase Crashlytics (not served): logs the user id, custom keys and exceptions via android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Sends nothing and needs no Firebase app; each call only writes to the Android log.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.d(TAG, "userId=" + id);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, long value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void recordException(Throwable t) {
        Log.e(TAG, "recordException", t);
    }
}
