/*
 * Drives the register screen. onClick first reads the phone field, then either asks the server to
 * send a verification code or, for the submit button, checks the code and password and posts the
 * account. Both paths go through request, which shows a progress dialog, posts through
 * DdHttpClient and reads the JSON code field, where "0" means success. The four protected fields
 * are the only things a subclass changes. They are read in onCreate and onClick, so they must be
 * assigned before onCreate runs, as an instance initializer does.
 */
package com.bravelin.driver.rent;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bravelin.driver.rent.utils.DdHttpClient;
import com.bravelin.driver.rent.utils.ExceptionUtil;
import com.bravelin.driver.rent.utils.MD5Encrypt;
import com.bravelin.driver.rent.utils.VerCodeTypeEntity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 注册: phone number, verification code and password. ResetPasswordActivity runs the same screen
 * with its own code type, request and texts.
 */
public class RegisterAccountActivity extends HeaderActivity implements View.OnClickListener {
    protected int verCodeType = VerCodeTypeEntity.USER_REGISTER;
    protected String submitPath = "user/kbUser/register.json";
    protected String headerTitle = "注册";
    protected String successMsg = "注册成功";

    private ClearEditText etPhone, etVerCode, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setActivityHeaderTitle(headerTitle);
        rightBntGone();
        etPhone = (ClearEditText) findViewById(R.id.et_phone);
        etVerCode = (ClearEditText) findViewById(R.id.et_vercode);
        etPassword = (ClearEditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_get_vercode).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The phone is checked before the button is told apart, so an empty phone stops a code
        // request as well as a submit.
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast("账号不能为空！");
            return;
        }
        RequestParams params = DdHttpClient.getRequestParam(this);
        if (v.getId() == R.id.btn_get_vercode) {
            params.put("phone", phone);
            params.put("type", verCodeType);
            request("user/kbUser/getVerCode.json", params, "验证码已发送", false);
            return;
        }
        String verCode = etVerCode.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(verCode)) {
            showToast("验证码不能为空！");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToast("密码不能为空！");
            return;
        }
        params.put("account", phone);
        params.put("verCode", verCode);
        // The typed password is not sent: it is hashed as MD5 of (MD5 of the text + "dadabus"),
        // each step as lowercase hex of the UTF-8 bytes.
        params.put("password", MD5Encrypt.md5(MD5Encrypt.md5(password, "utf-8") + "dadabus", "utf-8"));
        request(submitPath, params, successMsg, true);
    }

    /**
     * doneMsg is toasted on a "0" code. finishOnDone closes the screen after a successful submit
     * but keeps it open after a code request, so the user can still type the code.
     */
    private void request(String path, RequestParams params, final String doneMsg, final boolean finishOnDone) {
        showProgresDialog("提交信息中...");
        DdHttpClient.postBase(this, path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String code = response.getString("code");
                    if (code.equals("0")) {
                        showToast(doneMsg);
                        if (finishOnDone) {
                            finish();
                        }
                    } else {
                        // Any other code goes to ExceptionUtil with the server's msg, or an empty
                        // string when msg is absent, since optString defaults to "".
                        ExceptionUtil.httpStatus(code, response.optString("msg"), RegisterAccountActivity.this, 1110);
                    }
                } catch (Exception e) {
                    ExceptionUtil.httpParceDataFailed(e, getApplicationContext());
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideProgresDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ExceptionUtil.httpFailed(throwable, getApplicationContext());
                hideProgresDialog();
                Log.e(TAG, "Exception: " + Log.getStackTraceString(throwable));
            }
        });
    }
}
