/*
 * Robolectric tests of LoginByPwdActivity. They cover a successful login against the test server,
 * a login started for a result, and the login button's enable rule with empty-field toasts and
 * server or network errors. A last test covers the password switch, the account field's clear
 * icon, the register and reset links and the back dialog. open builds the activity through setup
 * with the IS_BACK extra as given.
 */
package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import com.bravelin.driver.rent.utils.DdPreference;
import com.bravelin.driver.rent.utils.ModelHelper;
import com.loopj.android.http.PersistentCookieStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginByPwdActivity open(boolean isBack) {
        return Robolectric.buildActivity(LoginByPwdActivity.class,
                new Intent().putExtra(LoginByPwdActivity.IS_BACK, isBack)).setup().get();
    }

    @Test
    public void loginStoresUserAndCookieThenOpensMain() throws Exception {
        TestSupport.startServer();
        LoginByPwdActivity a = open(false);
        TestSupport.type(a, R.id.et_login_phonenumber, TestSupport.ACCOUNT);
        TestSupport.type(a, R.id.et_login_pwd_real, "123456");
        a.findViewById(R.id.btn_login_login).performClick();
        // The answer arrives asynchronously, so the test waits for the toast. The user must then
        // be stored with login type "kb", the session cookie persisted, and MainActivity started
        // in place of the login screen.
        TestSupport.waitForToast("登录成功");
        UserInfo user = DdPreference.spReadLoginUserInfo(a);
        assertEquals("kb", user.getLoginType());
        assertEquals(TestSupport.ACCOUNT, user.getAccount());
        assertTrue(ModelHelper.checkLoginStatus(a));
        assertEquals("JSESSIONID", new PersistentCookieStore(a).getCookies().get(0).getName());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginForResultReturnsAnswer() throws Exception {
        LoginByPwdActivity a = TestSupport.login(TestSupport.ACCOUNT, "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result extra holds the answer as JSON text, whose code must be "0".
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("result").contains("\"code\":\"0\""));
    }

    @Test
    public void buttonRuleEmptyFieldsAndServerErrors() throws Exception {
        TestSupport.startServer();
        LoginByPwdActivity a = open(true);
        // The button starts disabled. A 10-digit account keeps it off even with a 6-character
        // password, the test account turns it on, and a 5-character password turns it off again.
        assertFalse(a.findViewById(R.id.btn_login_login).isEnabled());
        TestSupport.type(a, R.id.et_login_phonenumber, "1380000000");
        TestSupport.type(a, R.id.et_login_pwd_real, "123456");
        assertFalse(a.findViewById(R.id.btn_login_login).isEnabled());
        TestSupport.type(a, R.id.et_login_phonenumber, TestSupport.ACCOUNT);
        assertTrue(a.findViewById(R.id.btn_login_login).isEnabled());
        TestSupport.type(a, R.id.et_login_pwd_real, "12345");
        assertFalse(a.findViewById(R.id.btn_login_login).isEnabled());

        TestSupport.type(a, R.id.et_login_pwd_real, "");
        // Called directly because the button is disabled. The account is checked before the
        // password, so once both are empty the account message shows.
        a.loginRequest();
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        TestSupport.type(a, R.id.et_login_phonenumber, "");
        a.loginRequest();
        assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());

        TestSupport.type(a, R.id.et_login_phonenumber, TestSupport.ACCOUNT);
        TestSupport.type(a, R.id.et_login_pwd_real, "654321");
        a.loginRequest();
        // A wrong password gets the server's error toast and stores no user.
        TestSupport.waitForToast("账号或密码错误");
        assertNull(DdPreference.spReadLoginUserInfo(a));

        // With the server unreachable, the failure path shows the network toast.
        TestSupport.serverUnreachable();
        a.loginRequest();
        TestSupport.waitForToast("网络异常,请检查你的网络再试");
    }

    @Test
    public void passwordSwitchLinksAndBack() {
        LoginByPwdActivity a = open(true);
        EditText pwd = a.findViewById(R.id.et_login_pwd_real);
        ((SwitchCompat) a.findViewById(R.id.switch_pwd_visible)).setChecked(true);
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        ((SwitchCompat) a.findViewById(R.id.switch_pwd_visible)).setChecked(false);
        assertFalse(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        // The account field's clear icon shows while it has focus and text, and a touch on it empties it.
        EditText account = a.findViewById(R.id.et_login_phonenumber);
        account.requestFocus();
        account.setText("138");
        assertTrue(account.getCompoundDrawables()[2] != null);
        // An ACTION_UP 2 px from the right edge lands in the clear icon's strip, so the field
        // empties and the icon goes away with the text.
        account.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, account.getWidth() - 2, 5, 0));
        assertEquals("", account.getText().toString());
        assertTrue(account.getCompoundDrawables()[2] == null);

        // The register and forgot-password links open the two screens that share
        // RegisterAccountActivity's layout.
        a.findViewById(R.id.tv_login_register).performClick();
        assertEquals(RegisterAccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.tv_login_forgetpwd).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Back shows a confirmation dialog. Its negative button dismisses the dialog and the
        // activity stays open.
        a.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());
    }
}
