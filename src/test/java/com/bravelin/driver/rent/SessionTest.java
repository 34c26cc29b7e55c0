/*
 * Checks how the app's session follows the server's answers: ExceptionUtil.httpStatus for status
 * codes, and logout and auto-login through the web page's JavaScript bridge. The server keeps
 * sessions by the JSESSIONID cookie that login sets. Its autoLogin answer returns the same token,
 * and logout removes the session. So a second logout in the same test finds no session and gets
 * 108.
 */
package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.bravelin.driver.rent.utils.DdPreference;
import com.bravelin.driver.rent.utils.ExceptionUtil;
import com.bravelin.driver.rent.utils.ModelHelper;
import com.loopj.android.http.PersistentCookieStore;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity.JsObject bridge(MainActivity a) {
        // The bridge and the last loaded URL are read from the shadow of the activity's web view.
        return (MainActivity.JsObject) shadowOf((android.webkit.WebView) a.findViewById(R.id.pullview))
                .getJavascriptInterface("kuaiba_driverrent");
    }

    private static String lastUrl(MainActivity a) {
        return shadowOf((android.webkit.WebView) a.findViewById(R.id.pullview)).getLastLoadedUrl();
    }

    @Test
    public void httpStatusCodes() throws Exception {
        TestSupport.login(TestSupport.ACCOUNT, "123456");
        MainActivity a = main();
        // "105" is expected to show a generic service-error toast and ignore the message "x",
        // while "2" shows the message it is given.
        ExceptionUtil.httpStatus("105", "x", a, 1);
        TestSupport.waitForToast("服务异常，请稍后再试");
        ExceptionUtil.httpStatus("2", "验证码错误", a, 1);
        TestSupport.waitForToast("验证码错误");

        AtomicReference<String> retried = new AtomicReference<>();
        // For 304 with a callback, the app is expected to log in again with the saved token and
        // pass the result, which contains the account, to the callback.
        ExceptionUtil.httpStatus("304", "", a, 1, retried::set);
        TestSupport.waitFor(() -> retried.get() != null);
        assertTrue(retried.get().contains(TestSupport.ACCOUNT));
        assertEquals("kb", ModelHelper.getLoginUser(a).getLoginType());

        // 108 must clear the login status but keep the saved account, and open the login screen
        // for a result with the given request code, here 7.
        ExceptionUtil.httpStatus("108", "", a, 7);
        assertFalse(ModelHelper.checkLoginStatus(a));
        assertEquals(TestSupport.ACCOUNT, ModelHelper.getLoginUser(a).getAccount());
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginByPwdActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(7, login.requestCode);

        // 304 with an ended session: the server refuses and the login screen opens.
        ExceptionUtil.httpStatus("304", "", a, 8, retried::set);
        // Peeks first so that the wait doesn't use up the intent read on the next line.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals(8, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void logoutFromBridge() throws Exception {
        TestSupport.login(TestSupport.ACCOUNT, "123456");
        MainActivity a = main();
        // The login must also have put the session cookie into the web view's cookie store.
        assertTrue(CookieManager.getInstance().getCookie(TestSupport.BASE + "rent/driver/").contains("JSESSIONID"));
        bridge(a).LoginOut();
        TestSupport.waitForToast("您已退出账户");
        assertFalse(ModelHelper.checkLoginStatus(a));
        // After logout both the HTTP client's cookie store and the web view's cookie for the page
        // are expected to be empty.
        assertTrue(new PersistentCookieStore(a).getCookies().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(TestSupport.BASE + "rent/driver/"));

        // The session has ended: a second logout gets 108, which opens the login screen.
        bridge(a).LoginOut();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // 1110 is the request code expected when the bridge's logout gets 108.
        assertEquals(1110, shadowOf(a).getNextStartedActivityForResult().requestCode);

        // Points the client at a closed port, so the third logout fails to connect and shows the
        // network-error toast.
        TestSupport.serverUnreachable();
        bridge(a).LoginOut();
        TestSupport.waitForToast("网络异常,请检查你的网络再试");
    }

    @Test
    public void autoLoginFromBridge() throws Exception {
        TestSupport.startServer();
        MainActivity a = main();
        bridge(a).autoLogin("onLogin");
        // With no one logged in, autoLogin is expected to open the login screen for a result.
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginByPwdActivity.class.getName(), login.intent.getComponent().getClassName());
        LoginByPwdActivity l = TestSupport.login(TestSupport.ACCOUNT, "123456");
        Intent result = shadowOf(l).getResultIntent();
        // The login screen's result intent is passed back with RESULT_OK, and its "result" extra
        // must reach the page's callback unchanged.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:onLogin('" + result.getStringExtra("result") + "')", lastUrl(a));

        // Now a token is saved, so autoLogin is expected to answer the callback with a result
        // containing that token, with no login screen.
        String token = DdPreference.spReadLoginUserInfo(a).getToken();
        bridge(a).autoLogin("onAuto");
        TestSupport.waitFor(() -> lastUrl(a).startsWith("javascript:onAuto('"));
        assertTrue(lastUrl(a).contains(token));
    }
}
