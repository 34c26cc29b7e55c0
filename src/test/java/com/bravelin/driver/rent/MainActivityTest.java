/*
 * Robolectric tests of MainActivity that check the pages it loads from its launch and push extras,
 * the error view and its retry button, pull-to-refresh, confirmation of tel: links, the dialog
 * shown when GPS is off, and the calls of the JavaScript bridge and the back key. Each test calls
 * open() first: open() fills the controller, activity and web-view fields, and web() and bridge()
 * then read those fields. A test that calls open() again works on the newest activity from then
 * on. Location results arrive asynchronously, so those checks go through TestSupport.waitFor,
 * which keeps the main looper running until they hold.
 */
package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.bravelin.driver.rent.pullToRefresh.PullToRefreshLayout;
import com.bravelin.driver.rent.pullToRefresh.PullableWebView;
import com.bravelin.driver.rent.utils.EmptyViewLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can drive lifecycle steps later, such as newIntent, pause and resume.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private PullableWebView web;

    private MainActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so it has loaded its first
        // page when this returns.
        c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        a = c.get();
        web = a.findViewById(R.id.pullview);
        return a;
    }

    private ShadowWebView web() {
        return shadowOf(web);
    }

    private MainActivity.JsObject bridge() {
        // Returns the object the activity registered under this JavaScript name; the cast fails if
        // another type was registered there.
        return (MainActivity.JsObject) web().getJavascriptInterface("kuaiba_driverrent");
    }

    /**
     * Changes the provider state on the application's location manager, so a test must call this
     * before open() for the activity to see the state at start. The shadow is returned so a test
     * can simulate fixes and inspect listeners.
     */
    private static ShadowLocationManager gps(boolean on) {
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return lm;
    }

    @Test
    public void opensMainSurveyAndPushUrls() {
        open(new Intent());
        // With no extras the test expects the main driver page and a hidden header.
        assertEquals(TestSupport.BASE + "rent/driver/", web().getLastLoadedUrl());
        assertEquals(View.GONE, a.getHeaderLayoutVisibility());

        open(new Intent().putExtra(MainActivity.KEY_WEBVIEW_URL, TestSupport.BASE + "rent/driver/signup")
                .putExtra(MainActivity.KEY_SHOW_HEAD, true).putExtra(MainActivity.KEY_EDIT_ITEM, "司机调查问卷"));
        assertEquals(TestSupport.BASE + "rent/driver/signup", web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, a.getHeaderLayoutVisibility());
        assertEquals("司机调查问卷", a.getActivityHeaderTitle());

        // The pushParams value is expected as the query of the pushredirect page: "orderId=7"
        // gives ".../pushredirect?orderId=7".
        open(new Intent().putExtra("pushParams", "orderId=7"));
        assertEquals(TestSupport.BASE + "rent/driver/pushredirect?orderId=7", web().getLastLoadedUrl());
        // A new intent to the running activity must reload with the new parameters and not keep
        // the first ones.
        c.newIntent(new Intent().putExtra("pushParams", "orderId=8"));
        assertEquals(TestSupport.BASE + "rent/driver/pushredirect?orderId=8", web().getLastLoadedUrl());
    }

    @Test
    public void loadErrorRetryAndPullToRefresh() {
        open(new Intent());
        String main = TestSupport.BASE + "rent/driver/";
        EmptyViewLayout empty = (EmptyViewLayout) web.getParent();
        // With no active network, the test expects the no-network message checked below.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebViewClient client = web().getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The failing URL differs from the main page so
        // that the retry's reload can be told apart from an ordinary reload.
        client.onReceivedError(web, -2, "net::ERR", main + "x");
        // Runs any work the error handler posted before the views are checked.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(View.GONE, web.getVisibility());
        // Depends on the layout order: child 1 of the empty layout is the error view, whose child
        // 0 is the message and child 1 the retry button.
        TextView message = (TextView) ((android.view.ViewGroup) empty.getChildAt(1)).getChildAt(0);
        Button retry = (Button) ((android.view.ViewGroup) empty.getChildAt(1)).getChildAt(1);
        assertEquals("无可用网络，请检查后重试", message.getText().toString());
        assertEquals("点击重试", retry.getText().toString());
        retry.performClick();
        // Retry must reload the URL that failed and show the web view again.
        assertEquals(main + "x", web().getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());

        // Changes the last loaded URL, so a reload of the main page after the pull can be seen.
        web.loadUrl("about:blank");
        PullToRefreshLayout pull = a.findViewById(R.id.pull_refreshlayout);
        // All three events share down time t. The move is a 350 px drag (y 50 to 400), which the
        // test expects to go past the release point.
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        TextView header = (TextView) pull.getChildAt(0);
        assertEquals("释放立即刷新", header.getText().toString());
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        // Releasing is expected to load the main page, not the blank page that was showing.
        assertEquals(main, web().getLastLoadedUrl());
        // Finishing the page load ends the refresh. The header then shows its success text and,
        // after one second of looper time, collapses to height 0.
        client.onPageFinished(web, main);
        assertEquals("刷新成功", header.getText().toString());
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, header.getLayoutParams().height);

        // "0" turns pulling off, so the same drag must leave the header closed; "1" turns it back
        // on.
        bridge().setPullToRefresh("0");
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        assertEquals(0, header.getLayoutParams().height);
        bridge().setPullToRefresh("1");
        assertTrue(web.isPullable());
    }

    @Test
    public void telLinksAskThenCall() {
        open(new Intent());
        // For an http URL the client returns false, so the web view loads it itself. For a tel:
        // URL it returns true and asks first.
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(web, TestSupport.BASE + "rent/driver/a"));
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要拨打电话？", shadowOf(dialog).getTitle());
        // Confirming must start ACTION_CALL with the same tel: URI, not ACTION_DIAL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void gpsOffAsksToOpenSettings() {
        // GPS is off before the activity starts, so the dialog shows at start-up.
        gps(false);
        open(new Intent());
        assertTrue(a.dialog.isShowing());
        a.dialog.findViewById(R.id.btn_goset).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        gps(true);
        // The result code 0 is RESULT_CANCELED. The dialog is still expected to close, because the
        // provider is now on.
        shadowOf(a).receiveResult(settings.intent, 0, null);
        assertFalse(a.dialog.isShowing());
    }

    @Test
    public void locationReachesTheCallback() throws Exception {
        ShadowLocationManager lm = gps(true);
        open(new Intent());
        // With one argument and no fix yet, the callback is expected with no arguments:
        // "javascript:onLoc()".
        bridge().loc("onLoc");
        TestSupport.waitFor(() -> web().getLastLoadedUrl().startsWith("javascript:onLoc"));
        assertEquals("javascript:onLoc()", web().getLastLoadedUrl());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        bridge().loc("onFix", 2000, 0);
        // Waits until the listener is registered, since a simulated fix before that reaches no
        // listener.
        TestSupport.waitFor(() -> !lm.getLocationUpdateListeners().isEmpty());
        lm.simulateLocation(fix);
        TestSupport.waitFor(() -> web().getLastLoadedUrl().startsWith("javascript:onFix('39.9"));
        // The regex allows extra digits after 39.9 and 116.4 so that double formatting doesn't
        // matter; spaces and quotes must match exactly, as in "javascript:onFix('39.9' , '116.4'
        // )".
        assertTrue(web().getLastLoadedUrl().matches("javascript:onFix\\('39\\.9\\d*' , '116\\.4\\d*' \\)"));
        // Located every 2 s: a pause stops it and the resume starts it again.
        c.pause();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        c.resume();
        // Clearing the last URL and moving the fix's time 5 s later makes the next onFix load show
        // that the listener registered on resume delivered it.
        web.loadUrl("about:blank");
        fix.setTime(System.currentTimeMillis() + 5000);
        lm.simulateLocation(fix);
        TestSupport.waitFor(() -> web().getLastLoadedUrl().startsWith("javascript:onFix('39.9"));
        // Stops the updates started above.
        bridge().stopLoc();
    }

    @Test
    public void bridgeCallsAndBackKey() throws Exception {
        open(new Intent());
        // Sound "1" is expected to play R.raw.test. The private soundPool is read by reflection,
        // so this breaks if that field is renamed.
        bridge().play("1");
        java.lang.reflect.Field pool = MainActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((android.media.SoundPool) pool.get(a)).wasResourcePlayed(R.raw.test));
        JSONObject info = new JSONObject(bridge().getInfo());
        assertEquals("android", info.getString("os"));
        assertEquals("1.3.0", info.getString("version"));
        bridge().showHeaderLayout();
        assertEquals(View.VISIBLE, a.getHeaderLayoutVisibility());
        bridge().hideHeaderLayout();
        assertEquals(View.GONE, a.getHeaderLayoutVisibility());

        // Two history entries let the web view go back from the order page.
        web().pushEntryToHistory(TestSupport.BASE + "rent/driver/");
        web().pushEntryToHistory(TestSupport.BASE + "rent/driver/order");
        a.onBackPressed();
        // Off the main page, back is expected to report the current URL to KBRent.onBack and call
        // goBack once.
        assertEquals("javascript:KBRent.onBack('" + TestSupport.BASE + "rent/driver/order')", web().getLastLoadedUrl());
        assertEquals(1, web().getGoBackInvocations());
        // Once the page says it is the main page, back is expected to call KBRent.onQuit instead.
        bridge().isMainPage("1");
        a.onBackPressed();
        assertEquals("javascript:KBRent.onQuit()", web().getLastLoadedUrl());

        // quitApp finishes every screen, then ends the process: catch the exit.
        LoginByPwdActivity other = Robolectric.buildActivity(LoginByPwdActivity.class).setup().get();
        // checkExit throws, so System.exit becomes an exception the test can catch, and the JVM
        // keeps running. checkPermission allows everything else, including removing this manager
        // afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            bridge().quitApp();
            // Reached only if quitApp returned without calling System.exit.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so an exit after this test is not blocked.
            System.setSecurityManager(null);
        }
        assertTrue(a.isFinishing());
        // quitApp must finish the login screen too, not only the activity whose bridge called it.
        assertTrue(other.isFinishing());
    }
}
