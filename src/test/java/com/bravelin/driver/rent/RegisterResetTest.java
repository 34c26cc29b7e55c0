/*
 * Tests registration, password reset and the checks on empty fields against the HTTP server
 * started by TestSupport. submit() fills the phone field, asks for a code, reads the code the
 * server stored under "phone|type" in Backend.verCodes, and submits that code or one sure to
 * differ. Type 0 is registration and type 1 reset, the same keys the server builds in
 * register.json and resetPwd.json. A test checks the toast that the submit shows and whether the
 * screen is finishing.
 */
package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravelin.driver.rent.utils.ModelHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegisterResetTest {

    /** Fills the form, asks for a code, and submits with the code the server made (or a wrong one). */
    private RegisterAccountActivity submit(Class<? extends RegisterAccountActivity> screen, String phone, String pwd,
                                           int type, boolean rightCode) throws Exception {
        TestSupport.startServer();
        RegisterAccountActivity a = Robolectric.buildActivity(screen).setup().get();
        TestSupport.type(a, R.id.et_phone, phone);
        // Drops any older code for this key, so the read below gets the one made by this request.
        Backend.verCodes.remove(phone + "|" + type);
        a.findViewById(R.id.btn_get_vercode).performClick();
        TestSupport.waitForToast("验证码已发送");
        String code = Backend.verCodes.get(phone + "|" + type);
        // A wrong code is one that can't match: "000000", or "000001" when the real code is
        // "000000"; for example, real "482913" gives "000000".
        TestSupport.type(a, R.id.et_vercode, rightCode ? code : code.equals("000000") ? "000001" : "000000");
        TestSupport.type(a, R.id.et_password, pwd);
        // Clears the "code sent" toast, so the wait below ends only on the toast from the submit.
        ShadowToast.reset();
        a.findViewById(R.id.btn_submit).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        return a;
    }

    @Test
    public void registerThenLoginWithNewAccount() throws Exception {
        RegisterAccountActivity a = submit(RegisterAccountActivity.class, "13900000001", "abcdef", 0, true);
        assertEquals("注册", a.getActivityHeaderTitle());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        TestSupport.login("13900000001", "abcdef");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(ModelHelper.checkLoginStatus(a));

        // The server checks the code before checking whether the account exists, so a repeat
        // registration still needs the right code and then gets the "already registered" answer.
        submit(RegisterAccountActivity.class, "13900000001", "abcdef", 0, true);
        assertEquals("该账号已注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordNeedsTheRightCode() throws Exception {
        // The reset reaches the server with a valid code, but the account doesn't exist yet, so
        // the server answers 3.
        RegisterAccountActivity a = submit(ResetPasswordActivity.class, "13800000002", "111111", 1, true);
        assertEquals("找回密码", a.getActivityHeaderTitle());
        assertEquals("该账号不存在", ShadowToast.getTextOfLatestToast());

        submit(RegisterAccountActivity.class, "13800000002", "111111", 0, true);
        a = submit(ResetPasswordActivity.class, "13800000002", "222222", 1, false);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        a = submit(ResetPasswordActivity.class, "13800000002", "222222", 1, true);
        // The server's message for a reset differs from this toast, so on success the app shows
        // its own text, not the server's message.
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // After the reset the old password must fail and the new one succeed.
        TestSupport.login("13800000002", "111111");
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        TestSupport.login("13800000002", "222222");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Needs no server: each empty field is expected to stop the action with a toast before any
     * request is made.
     */
    @Test
    public void emptyFieldsToastAndSendNothing() {
        RegisterAccountActivity a = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        // The phone is checked when a code is requested; the code and then the password are
        // checked on submit.
        a.findViewById(R.id.btn_get_vercode).performClick();
        assertEquals("账号不能为空！", ShadowToast.getTextOfLatestToast());
        TestSupport.type(a, R.id.et_phone, "13900000009");
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("验证码不能为空！", ShadowToast.getTextOfLatestToast());
        TestSupport.type(a, R.id.et_vercode, "123456");
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.headerLeftButton).performClick();
        assertTrue(a.isFinishing());
    }
}
