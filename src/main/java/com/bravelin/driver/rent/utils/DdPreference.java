/*
 * Keeps app state in one private SharedPreferences file named dd_preference. The signed-in user
 * and the version info are stored as fastjson strings, and the refresh time, server difference and
 * switch times as longs. Every write uses commit, so the value is stored synchronously before the
 * method returns. The key constants are public, and tests read the file directly by these keys.
 */
package com.bravelin.driver.rent.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.bravelin.driver.rent.UserInfo;

/**
 * The app's stored settings. Times are in seconds; reads default to 0.
 */
public class DdPreference {
    private static final String NAME = "dd_preference";
    public static final String LOGIN_USER = "login_user";
    public static final String REFRESH_TIME = "refresh_time";
    public static final String SERVER_TIME_DIFF = "server_time_diff";
    public static final String SWITCH_INTERVAL = "switch_interval";
    public static final String SWITCH_INSERT_TIME = "switch_insert_time";
    public static final String SWITCH_VOICE_ON = "switch_voice_on";
    public static final String SWITCH_VOICE_PHONE = "switch_voice_phone";
    public static final String VERSION_INFO = "version_info";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void spWriteLoginUserInfo(Context context, UserInfo userInfo) {
        sp(context).edit().putString(LOGIN_USER, JSON.toJSONString(userInfo)).commit();
    }

    public static UserInfo spReadLoginUserInfo(Context context) {
        // A missing entry yields null rather than an empty user, and ModelHelper treats null as
        // signed out.
        String json = sp(context).getString(LOGIN_USER, null);
        return json == null ? null : JSON.parseObject(json, UserInfo.class);
    }

    public static void spWriteRefreshTime(Context context, long time) {
        sp(context).edit().putLong(REFRESH_TIME, time).commit();
    }

    public static long spReadRefreshTime(Context context) {
        return sp(context).getLong(REFRESH_TIME, 0);
    }

    public static void spWriteServerTimeDiff(Context context, long diff) {
        sp(context).edit().putLong(SERVER_TIME_DIFF, diff).commit();
    }

    public static void spWriteSwitchInterVal(Context context, long interval) {
        sp(context).edit().putLong(SWITCH_INTERVAL, interval).commit();
    }

    public static long spReadSwitchInterVal(Context context) {
        return sp(context).getLong(SWITCH_INTERVAL, 0);
    }

    /**
     * The insert time, voice flag and voice phone go into one commit, so they are stored together
     * or not at all.
     */
    public static void spWriteSwitchSuccess(Context context, long time, boolean voiceOn, String voicePhone) {
        sp(context).edit().putLong(SWITCH_INSERT_TIME, time).putBoolean(SWITCH_VOICE_ON, voiceOn)
                .putString(SWITCH_VOICE_PHONE, voicePhone).commit();
    }

    public static long spReadSwitchInsertTime(Context context) {
        return sp(context).getLong(SWITCH_INSERT_TIME, 0);
    }

    public static void spWriteVersionInfo(Context context, VersionInfoEntity versionInfo) {
        sp(context).edit().putString(VERSION_INFO, JSON.toJSONString(versionInfo)).commit();
    }
}
