/*
 * Robolectric tests of app start and push handling. Two tests cover the welcome screen signed out
 * and signed in, checking which entry points show and which activity each path opens. A third
 * drives the push message handler to check the notification volume and the posted notification.
 * The signed-in case is set up only by writing a UserInfo with a token through DdPreference.
 */
package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;


import com.bravelin.driver.rent.utils.DdPreference;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void signedOutWelcomeOpensLoginAndSurvey() throws Exception {
        TestSupport.startServer();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(welcome.getApplication() instanceof DbApplication);
        // The first log line under the AnalyticsConfig tag must report encryption enabled, so
        // start-up has to configure analytics before the welcome screen is up.
        assertEquals("enableEncrypt true", ShadowLog.getLogsForTag("AnalyticsConfig").get(0).msg);
        View login = welcome.findViewById(R.id.btn_login);
        View survey = welcome.findViewById(R.id.llayout_driver_invest);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, survey.getVisibility());

        // The survey opens MainActivity with the survey URL under the server base, a title, and
        // the header shown.
        survey.performClick();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(TestSupport.BASE + "rent/driver/signup", main.getStringExtra(MainActivity.KEY_WEBVIEW_URL));
        assertEquals("司机调查问卷", main.getStringExtra(MainActivity.KEY_EDIT_ITEM));
        assertTrue(main.getBooleanExtra(MainActivity.KEY_SHOW_HEAD, false));

        login.performClick();
        Intent goLogin = shadowOf(welcome).getNextStartedActivity();
        // Coming from the welcome screen, login opens with IS_BACK false and the welcome screen
        // finishes, so there is nothing to go back to.
        assertFalse(goLogin.getBooleanExtra(LoginByPwdActivity.IS_BACK, true));
        assertTrue(welcome.isFinishing());
        LoginByPwdActivity loginScreen = Robolectric.buildActivity(LoginByPwdActivity.class, goLogin).setup().get();
        assertEquals("帐号密码登录", loginScreen.getActivityHeaderTitle());
    }

    @Test
    public void signedInWelcomeGoesToMainAfterAnimation() {
        UserInfo user = new UserInfo();
        user.setToken("t");
        // Storing a user that has only a token is enough for the welcome screen to hide both
        // sign-in entry points.
        DdPreference.spWriteLoginUserInfo(RuntimeEnvironment.getApplication(), user);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.llayout_driver_invest).getVisibility());
        // Running the main looper 3 seconds ahead lets the animation's delayed step fire, after
        // which MainActivity starts.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void pushMessageRaisesVolumeRestoresItAndPostsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting the stream at 1 makes a jump to the maximum visible.
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        UMessage msg = new UMessage();
        msg.title = "新订单";
        msg.text = "请查看";
        UmengMessageHandler handler = PushAgent.getInstance(app).getMessageHandler();
        // getNotification must raise the stream to its maximum, and dealWithNotificationMessage
        // must then post the notification and set the level back to 1.
        handler.getNotification(app, msg);
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        handler.dealWithNotificationMessage(app, msg);
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)); // the user's level is back
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("新订单", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }
}
