/*
 * Sets up app-wide services at process start and refreshes cached server settings each time the
 * user comes back to the app. onCreate configures the Umeng push agent with a handler that raises
 * the notification volume around each notification, turns on analytics, initialises DdHttpClient
 * and installs lifecycle callbacks that detect switches to the background and foreground. On a
 * return to the foreground, doBackToForeground may post two requests, and their handlers parse the
 * JSON replies and store the results through DdPreference. Those stored timestamps decide when the
 * next requests are sent.
 */
package com.bravelin.driver.rent;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bravelin.driver.rent.utils.DdHttpClient;
import com.bravelin.driver.rent.utils.DdPreference;
import com.bravelin.driver.rent.utils.VersionInfoEntity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DbApplication extends Application {

    /**
     * Camera folder on external storage, resolved once when the class loads.
     */
    public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Every DbBaseActivity adds itself here in onCreate and removes itself in onDestroy, and
     * closeApp finishes each entry.
     */
    public List<Activity> activitys = new ArrayList<Activity>();
    private PushAgent pushAgent;
    private Uri notifySoundFileUri = null;

    /**
     * Handles the switchSet reply. On code "0", data.switch_voice_code is split as "flag|phone":
     * the flag is on only when the part before the bar is exactly "true", and the part after it is
     * stored with the current time in seconds, which doBackToForeground later checks. Example:
     * "true|123" stores on and "123"; "yes|123" stores off and "123". A value with no bar makes
     * index 1 throw, the catch only logs it, and nothing is written.
     */
    JsonHttpResponseHandler switchHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                Log.d("switchset", response.toString());
                String retCode = response.getString("code");
                if ("0".equals(retCode)) {
                    boolean switchVoiceOn = true;
                    String voicePhoneStr = "";
                    String[] switchVoiceStrs = response.getJSONObject("data").getString("switch_voice_code").trim().split("\\|");
                    if (!switchVoiceStrs[0].equals("true")) {
                        switchVoiceOn = false;
                    }
                    voicePhoneStr = switchVoiceStrs[1];
                    DdPreference.spWriteSwitchSuccess(getApplicationContext(), System.currentTimeMillis() / 1000, switchVoiceOn, voicePhoneStr);
                }
            } catch (JSONException e) {
                Log.e("switchset", "Exception: " + Log.getStackTraceString(e));
            } catch (Exception e) {
                Log.e("switchset", "Exception: " + Log.getStackTraceString(e));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // A failure only logs, so the stored switch time stays old and the next return to the
            // foreground asks again.
            Log.e("switchset", "Exception: " + Log.getStackTraceString(throwable));
        }
    };
    /**
     * On code "0" with a non-empty data string, fastjson maps data onto VersionInfoEntity and
     * DdPreference stores it; any parse error is logged and nothing is stored.
     */
    JsonHttpResponseHandler versionHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                String retCode = response.getString("code");
                Log.d("app_version", response.toString());
                if ("0".equals(retCode)) {
                    String dataStr = response.getString("data");
                    if (!TextUtils.isEmpty(dataStr)) {
                        VersionInfoEntity versionInfo = JSON.parseObject(dataStr, VersionInfoEntity.class);
                        DdPreference.spWriteVersionInfo(getApplicationContext(), versionInfo);
                    }
                }
            } catch (JSONException e) {
                Log.e("app_version", "Exception: " + Log.getStackTraceString(e));
            }

            catch (Exception e) {
                Log.e("app_version", "Exception: " + Log.getStackTraceString(e));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.e("app_version", "Exception: " + Log.getStackTraceString(throwable));
        }
    };
    /**
     * 更新基础数据
     */
    JsonHttpResponseHandler refreshHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                Log.d("refreshapi", response.toString());
                String retCode = response.getString("code");
                if ("0".equals(retCode)) {
                    // The refresh time is saved before the data fields are parsed, so a code "0"
                    // reply with missing or bad fields still delays the next refresh by a full
                    // period.
                    DdPreference.spWriteRefreshTime(getApplicationContext(), System.currentTimeMillis() / 1000);

                    JSONObject data = response.getJSONObject("data");

                    data.getString("app");

                    String serverTime = data.getString("serverTime");
                    // Local clock minus server time. For example, a local reading of 5000 against
                    // serverTime "4200" stores 800. A non-numeric serverTime throws
                    // NumberFormatException, which is caught below.
                    Long diff = System.currentTimeMillis() - Long.parseLong(serverTime);
                    DdPreference.spWriteServerTimeDiff(getApplicationContext(), diff);

                    // doBackToForeground adds this interval to the last switch time, a value in
                    // seconds, to decide when switchSet is posted again.
                    long switchTimeInterval = data.getLong("switchTimeInterval");
                    DdPreference.spWriteSwitchInterVal(getApplicationContext(), switchTimeInterval);
                }
            } catch (JSONException e) {
                Log.e("app basedata", "Exception: " + Log.getStackTraceString(e));
            }

            catch (Exception e) {
                Log.e("app basedata", "Exception: " + Log.getStackTraceString(e));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.e("app basedata", "Exception: " + Log.getStackTraceString(throwable));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        //setup push
        notifySoundFileUri = Uri.parse("android.resource://" + this.getPackageName() + "/raw/test.mp3");
        pushAgent = PushAgent.getInstance(this);
        pushAgent.setDebugMode(BuildConfig.DEBUG);
        Log.i(TAG, notifySoundFileUri.toString());

        pushAgent.setResourcePackageName("com.bravelin.driver.rent");
        // Before each notification is built, the notification stream is raised to its maximum. The
        // previous level is kept in lastNotifyVolue and set back once the notification is posted.
        UmengMessageHandler messageHandler = new UmengMessageHandler() {

            // Notification volume saved by the latest getNotification; it is 0 until that method
            // first runs.
            int lastNotifyVolue = 0;

            // The saved level is restored only after super returns, so the stream stays at maximum
            // only while the superclass handles the message.
            @Override
            public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                super.dealWithNotificationMessage(context, uMessage);
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        lastNotifyVolue, 0);
            }

            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // Saves the current level, then raises the stream to its maximum. Flag 0 changes
                // the volume without showing the volume UI or playing a sound.
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                lastNotifyVolue = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.
                                getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                        0);

                return super.getNotification(context, msg);
            }
        };

        pushAgent.setMessageHandler(messageHandler);

        pushAgent.enable();
        MobclickAgent.setDebugMode(BuildConfig.DEBUG);
        youmengAnalyticConf();
        // The HTTP client is set up before the lifecycle callbacks exist, because
        // doBackToForeground posts through it.
        DdHttpClient.initDdHttpClient(this);
        // 跟踪应用是否在前台，切换前后台时发送本地广播
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Starts true, so the first resume after launch sends no refresh. It becomes false
            // only after a stop that leaves the process out of the foreground.
            private boolean isActive = true;

            @Override
            public void onActivityStopped(Activity activity) {
                // Checked on every stop. Moving between the app's own activities normally keeps
                // the process in the foreground, so only leaving the app sends GOTO_BACKGROUND.
                if (!isAppOnForeground()) {
                    isActive = false;
                    // 发广播
                    Intent intent = new Intent();
                    intent.setAction(DbBaseActivity.ACTION_APP_STATUS);
                    intent.putExtra(DbBaseActivity.APP_STATUS, DbBaseActivity.GOTO_BACKGROUND);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The first resume after a background switch refreshes data, then tells open
                // activities through a local broadcast. Resetting the flag makes later resumes do
                // nothing until the app goes to the background again.
                if (!isActive) {
                    doBackToForeground();
                    isActive = true;
                    // 发广播
                    Intent intent = new Intent();
                    intent.setAction(DbBaseActivity.ACTION_APP_STATUS);
                    intent.putExtra(DbBaseActivity.APP_STATUS, DbBaseActivity.BACKTO_FOREGROUND);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });

    }

    private void youmengAnalyticConf() {
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        AnalyticsConfig.enableEncrypt(true);

    }

    /**
     * app 从后台回到前台
     */
    protected void doBackToForeground() {

        // All timestamps here are in seconds. With a stored refresh time of 1000 and
        // refresh_period 3600, refreshApi is posted once now reaches 4600.
        long nowTime = System.currentTimeMillis() / 1000;
        long insertTime = DdPreference.spReadRefreshTime(getApplicationContext());
        int defRefreshTime = getResources().getInteger(R.integer.refresh_period);
        if (nowTime >= (insertTime + defRefreshTime)) {
            RequestParams params = DdHttpClient.getRequestParam(this);
            DdHttpClient.postBase(this, "user/baseData/refreshApi.json", params, refreshHandler);
        }
        // This check is separate from the refresh check, so one return can post neither request,
        // one or both. switchHandler writes switchInsertTime and refreshHandler writes the
        // interval.
        long switchInsertTime = DdPreference.spReadSwitchInsertTime(getApplicationContext());
        long switchInterVal = DdPreference.spReadSwitchInterVal(getApplicationContext());

        if (nowTime >= (switchInsertTime + switchInterVal)) {
            RequestParams params = DdHttpClient.getRequestParam(this);
            DdHttpClient.postBase(this, "user/baseData/switchSet.json", params, switchHandler);
        }
    }

    /**
     * Looks for a running process named after this package that has foreground importance. A null
     * process list counts as not in the foreground.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
