// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which is not served here.
// It reports nothing remote: messages and exceptions go to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "logged exception", t);
    }
}
