/*
 * Robolectric test of MainActivity leaving and re-entering the foreground. leaveAndReturn fakes
 * the process list so the app looks backgrounded, stops the activity, then marks it foreground and
 * restarts it, checking the JavaScript callback the page receives each time. The test checks the
 * stored refresh and switch data after the first return, and that a second return within the
 * intervals posts nothing.
 */
package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.bravelin.driver.rent.utils.DdPreference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {
    private ActivityController<MainActivity> c;

    private void leaveAndReturn(ActivityManager am, ShadowWebView web) {
        // An empty running-process list makes the app count as not in the foreground when it
        // stops.
        shadowOf(am).setProcesses(Collections.emptyList());
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:KBRent.onEnterBackground('')", web.getLastLoadedUrl());
        // A process entry for this package at foreground importance makes the restart count as a
        // return to the foreground.
        RunningAppProcessInfo front = new RunningAppProcessInfo(c.get().getPackageName(), 1, null);
        front.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(front));
        c.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:KBRent.onEnterForeground('')", web.getLastLoadedUrl());
    }

    @Test
    public void returnRefreshesBaseDataAndSwitchesOncePerInterval() throws Exception {
        TestSupport.startServer();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityManager am = (ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE);
        ShadowWebView web = shadowOf((WebView) c.get().findViewById(R.id.pullview));
        SharedPreferences sp = c.get().getSharedPreferences("dd_preference", Context.MODE_PRIVATE);

        leaveAndReturn(am, web);
        // The requests finish off the main thread, so the test polls until both the voice phone
        // and the interval are stored.
        TestSupport.waitFor(() -> sp.contains(DdPreference.SWITCH_VOICE_PHONE) && sp.contains(DdPreference.SWITCH_INTERVAL));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(now - sp.getLong(DdPreference.REFRESH_TIME, 0)) < 5);
        assertTrue(Math.abs(now - sp.getLong(DdPreference.SWITCH_INSERT_TIME, 0)) < 5);
        // The server difference only has to be within 5000 of zero. The -99999 default makes a
        // missing entry fail the check.
        assertTrue(Math.abs(sp.getLong(DdPreference.SERVER_TIME_DIFF, -99999)) < 5000);
        assertEquals(600, sp.getLong(DdPreference.SWITCH_INTERVAL, 0));
        assertTrue(sp.getBoolean(DdPreference.SWITCH_VOICE_ON, false));
        assertEquals("4006000000", sp.getString(DdPreference.SWITCH_VOICE_PHONE, ""));

        // Within both intervals nothing is posted, so nothing stored changes.
        sp.edit().putString(DdPreference.SWITCH_VOICE_PHONE, "old").putLong(DdPreference.SERVER_TIME_DIFF, 12345).commit();
        leaveAndReturn(am, web);
        // Pumps the main looper for about a second (25 × 40 ms), so any request has time to land
        // before the test checks that nothing changed.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        assertEquals("old", sp.getString(DdPreference.SWITCH_VOICE_PHONE, ""));
        assertEquals(12345, sp.getLong(DdPreference.SERVER_TIME_DIFF, 0));
    }
}
