package com.bravelin.driver.rent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/** Shared by the tests: the stand-in backend, waiting on the main looper, and a real login. */
class TestSupport {
    static final String BASE = "http://localhost:8089/";
    static final String ACCOUNT = "13800000000";

    static void startServer() throws Exception {
        Backend.start(8089, "stubs/server/users.txt");
    }

    /** Runs the main looper (and its clock) until done holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Points the app's HTTP client at a port where nothing listens. */
    static void serverUnreachable() throws Exception {
        java.lang.reflect.Field base = com.bravelin.driver.rent.utils.DdHttpClient.class.getDeclaredField("baseUrl");
        base.setAccessible(true);
        base.set(null, "http://localhost:1/");
    }

    /** Logs in through the login screen, as a user does; returns the screen. */
    static LoginByPwdActivity login(String account, String password) throws Exception {
        startServer();
        ActivityController<LoginByPwdActivity> c = Robolectric.buildActivity(LoginByPwdActivity.class,
                new Intent().putExtra(LoginByPwdActivity.IS_BACK, true)).setup();
        LoginByPwdActivity a = c.get();
        type(a, R.id.et_login_phonenumber, account);
        type(a, R.id.et_login_pwd_real, password);
        ShadowToast.reset();
        a.findViewById(R.id.btn_login_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return a;
    }
}
