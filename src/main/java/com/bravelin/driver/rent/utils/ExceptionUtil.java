/*
 * Turns server result codes and HTTP failures into user feedback: a toast, a silent re-login, or a
 * return to the password login screen. The httpStatus method routes by result code. For one code
 * it calls autoLogin, which posts the stored uid, login type and token. On success autoLogin saves
 * the returned user and tells an optional Operation callback. Toasts are posted to the main looper
 * so the methods can be called from network callback threads. The login-screen redirects are not
 * posted to the main looper.
 */
package com.bravelin.driver.rent.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.driver.rent.LoginByPwdActivity;
import com.bravelin.driver.rent.UserInfo;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.net.SocketException;

import org.json.JSONObject;

/**
 * 错误统一处理下
 */
public class ExceptionUtil {

    /**
     * Passes a null Operation, so a successful silent re-login triggers no callback.
     */
    public static void httpStatus(final String code, final String msg, final Activity act, int requestCode){
        httpStatus(code,msg,act,requestCode,null);
    }

    public static void httpStatus(final String code, final String msg, final Activity act,int requestCode,Operation operation ) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The code must not be null, because equals is called on it. Checks run in order: "105"
        // shows a fixed toast, "304" tries autoLogin, "108" clears the local login and opens the
        // login screen, and any other code shows the given msg.
        if (code.equals("105")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act,"服务异常，请稍后再试",Toast.LENGTH_SHORT).show();
                }
            });
        } else if (code.equals("304")) {
            autoLogin(act,operation,requestCode);
        } else if (code.equals("108")) {
            ModelHelper.logOff(act);
            Intent backlogin = new Intent(act, LoginByPwdActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, if LoginByPwdActivity is already in the back stack,
            // the activities above it are finished and that instance receives the intent instead
            // of a new one being created.
            backlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backlogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The caller's onActivityResult gets requestCode back, so it can tell this return
            // apart from others.
            act.startActivityForResult(backlogin,requestCode);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void autoLogin(final Activity act, final Operation operation, final int loginCode) {
        RequestParams params = DdHttpClient.getRequestParam(act);
        UserInfo userInfo = ModelHelper.getLoginUser(act);
        // Captured before the request so the saved user keeps the login type used here, whatever
        // the parsed data contains.
        final String loginTypeOld = userInfo.getLoginType();
        params.put("uid", userInfo.getUid());
        params.put("oAuthType", userInfo.getLoginType());
        params.put("token", userInfo.getToken());
        DdHttpClient.postBase(act, "user/kbUser/autoLogin.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // the response carries the session token, so only the result code is logged
                    Log.d("aotoLogin", "code: " + response.optString("code"));
                    // getString throws if "code" is missing, which sends control to the catch
                    // block and its "数据异常" toast.
                    String code = response.getString("code");
                    if (code.equals("0")) {
                        UserInfo userInfo = JSON.parseObject(response.getString("data"), UserInfo.class);
                        userInfo.setLoginType(loginTypeOld);
                        DdPreference.spWriteLoginUserInfo(act, userInfo);
                        if (operation!=null){
                            operation.autoLoginSucessed(response.toString());
                        }
                    } else if (code.equals("304")){
                        ModelHelper.logOff(act);
                        Intent backlogin = new Intent(act, LoginByPwdActivity.class);
                        backlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        backlogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        act.startActivityForResult(backlogin,loginCode);
                    }else{
                        Intent backlogin = new Intent(act, LoginByPwdActivity.class);
                        backlogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        backlogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        act.startActivityForResult(backlogin,loginCode);
                    }
                } catch (Exception e) {
                    // Also covers a missing or unparsable "data" field, or a null parse result
                    // hitting setLoginType.
                    ExceptionUtil.httpParceDataFailed(e, act);
                    Log.e("aotoLogin", "Exception: " + Log.getStackTraceString(e));
                }

            }
        });
    }

    public static void httpFailed(Throwable e, final Context context) {
        String msg;
        // The first matching type wins. For example, a ConnectTimeoutException always gets the
        // busy message.
        if (e instanceof ConnectTimeoutException) {
            msg = "服务器繁忙,请稍候再试";
        } else if (e instanceof SocketException) {
            msg = "网络异常,请检查你的网络再试";
        } else {
            msg = "服务异常，请稍后再试";
        }
        Handler handler = new Handler(Looper.getMainLooper());
        final String finalMsg = msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, finalMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 请求解析数据失败
     */
    public static void httpParceDataFailed(Throwable e, final Context context) {
        // The Throwable is not shown. Every call displays the same fixed message.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "数据异常。", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Called only when autoLogin gets code "0", with the whole response JSON as a string.
     */
    public static interface Operation{
            void autoLoginSucessed(String str);
    }
}
