// Stand-in for the ads SDK's logger: an ad service is not rebuilt here.
package com.google.ads.util;

import android.util.Log;

/**
 * Writes the ads' messages to the log.
 */
public final class a {
    private static final String TAG = "Ads";

    private a() {
    }

    public static void b(String message) {
        Log.w(TAG, message);
    }

    public static void c(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
