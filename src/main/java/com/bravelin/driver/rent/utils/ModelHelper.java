/*
 * Static helpers around the stored login user and device state. The login check and log-off both
 * act on whatever UserInfo the last DdPreference.spWriteLoginUserInfo saved.
 */
package com.bravelin.driver.rent.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bravelin.driver.rent.UserInfo;

public class ModelHelper {

    /**
     * Signed in while a user with a token is stored.
     */
    public static boolean checkLoginStatus(Context context) {
        UserInfo user = getLoginUser(context);
        // A stored user with a null or empty token counts as signed out, which is the state logOff
        // leaves behind.
        return user != null && !TextUtils.isEmpty(user.getToken());
    }

    /**
     * Drops the session (uid and token) and keeps the account for the login screen.
     */
    public static void logOff(Context context) {
        UserInfo user = getLoginUser(context);
        if (user != null) {
            user.setUid(null);
            user.setToken(null);
            DdPreference.spWriteLoginUserInfo(context, user);
        }
    }

    public static UserInfo getLoginUser(Context context) {
        return DdPreference.spReadLoginUserInfo(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getAppVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure yields an empty name instead of an exception.
            return "";
        }
    }
}
