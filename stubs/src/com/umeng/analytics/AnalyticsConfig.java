package com.umeng.analytics;

import android.util.Log;

/**
 * Stand-in for Umeng's analytics settings, which no registry serves: it only logs the call.
 */
public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
        Log.d("AnalyticsConfig", "enableEncrypt " + enable);
    }
}
