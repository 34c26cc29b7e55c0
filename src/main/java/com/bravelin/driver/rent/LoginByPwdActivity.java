/*
 * Presents an account-and-password sign-in screen, posts the credentials to a login endpoint and
 * stores the returned user on success. onCreate wires the views, prefills the account from the
 * stored login user and leaves the login button disabled; the text watchers enable it only once
 * both fields are long enough. loginRequest checks the trimmed input, shows a progress dialog and
 * sends the account with a double MD5 hash of the password, and the response handlers hide that
 * dialog again. On success, the flag read from the starting intent decides whether to hand the raw
 * response back to the caller or open MainActivity. Back press asks before closing the whole app,
 * and analytics page tracking is paired across onResume and onPause.
 */
package com.bravelin.driver.rent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bravelin.driver.rent.utils.DdHttpClient;
import com.bravelin.driver.rent.utils.DdPreference;
import com.bravelin.driver.rent.utils.ExceptionUtil;
import com.bravelin.driver.rent.utils.MD5Encrypt;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 登陆
 */
public class LoginByPwdActivity extends HeaderActivity implements
        View.OnClickListener, TextWatcher {
    /**
     * Intent extra key read in onCreate; passing false means the caller needs a fresh sign-in, so
     * a successful login opens MainActivity instead of returning a result.
     */
    public static final String IS_BACK = "login_isback";// 是否回登陆，存储key

    private BroadcastReceiver wxOAuthbdReceive;

    private ClearEditText tvAccount, tvPwd;
    private Button btnLogin;

    private TextView tvForgotPwd, tvReg;
    private TextView tvGoPhoneLogin;
    private SwitchCompat switchPwdVisible;// 密码输入框是否可见

    private Context mContext;

    /**
     * Stays true when the intent lacks the extra, so by default a successful login finishes with
     * RESULT_OK and the response.
     */
    private boolean isLoginBack = true;// 是否从别的页面过来，没有就是true，如果需要登录，则为false

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_login_bypwd);

        Intent i = getIntent();
        if (i != null) {
            isLoginBack = i.getBooleanExtra(IS_BACK, true);
        }

        mContext = this;

        // Views must be bound before listener() runs, because listener() dereferences every field
        // that findView assigns.
        findView();

        listener();

        IntentFilter filter = new IntentFilter();
        filter.addAction("wxOAuth");

        // The text watchers are already attached, so setting the prefilled account below fires
        // afterTextChanged, which keeps the button disabled while the password is still empty.
        btnLogin.setEnabled(false);

        // With no stored user the account field stays empty; a stored user with a null account is
        // shown as an empty string.
        UserInfo userInfo = DdPreference.spReadLoginUserInfo(this);
        if (userInfo != null) {
            String username = userInfo.getAccount();
            tvAccount.setText(username == null ? "" : username);
        }

    }

    @Override

    public void onBackPressed() {
        // Back does not just finish this screen: confirming calls closeApp, while cancelling
        // dismisses the dialog and keeps the user here.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("登录还未完成，您确定退出应用吗？");
        dialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closeApp();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void findView() {
        setActivityHeaderTitle("帐号密码登录");
        rightBntGone();
        leftBntGone();
        btnLogin = (Button) findViewById(R.id.btn_login_login);
        tvAccount = (ClearEditText) findViewById(R.id.et_login_phonenumber);
        tvPwd = (ClearEditText) findViewById(R.id.et_login_pwd_real);
        tvForgotPwd = (TextView) findViewById(R.id.tv_login_forgetpwd);
        tvReg = (TextView) findViewById(R.id.tv_login_register);

        switchPwdVisible = (SwitchCompat) findViewById(R.id.switch_pwd_visible);
        tvGoPhoneLogin = (TextView) findViewById(R.id.tv_gophonelogin);
    }

    public void listener() {
        btnLogin.setOnClickListener(this);
        tvAccount.addTextChangedListener(this);
        tvPwd.addTextChangedListener(this);
        tvForgotPwd.setOnClickListener(this);
        tvReg.setOnClickListener(this);
        tvGoPhoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(
                        LoginByPwdActivity.this,
                        LoginByPwdActivity.class);
                // CLEAR_TOP together with SINGLE_TOP makes Android reuse an existing instance of
                // the target in this task instead of stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });
        switchPwdVisible
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Checked shows the password as plain text; unchecked masks it again, and
                        // the typed text is kept either way.
                        if (isChecked) {
                            tvPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            tvPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are passed to the base class; cancelled or other results are
        // dropped here.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void leftBtnClick(View srcView) {
        setResult(RESULT_CANCELED);
        finish();
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A message with what 0 must carry a JSONObject in obj, whose text is shown as a short
            // toast.
            if (msg.what == 0) {

                final JSONObject json = (JSONObject) msg.obj;
                Toast.makeText(LoginByPwdActivity.this, json.toString(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    public void loginRequest() {

        // Both values are trimmed before the emptiness checks, so whitespace-only input is
        // rejected here even though afterTextChanged counts untrimmed length, e.g. eleven spaces
        // enable the button but still fail here.
        final String accountStr = tvAccount.getText().toString().trim();
        String passwordStr = tvPwd.getText().toString().trim();

        if (TextUtils.isEmpty(accountStr)) {

            Toast.makeText(LoginByPwdActivity.this, "账号不能为空！",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(passwordStr)) {

            Toast.makeText(LoginByPwdActivity.this, "密码不能为空！",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // account=【账号】&password=【密码（MD5加密）】
        showProgresDialog("正在登录中");
        RequestParams params = DdHttpClient
                .getRequestParam(LoginByPwdActivity.this);
        params.put("account", accountStr);

        // The password is MD5-hashed as UTF-8, a fixed suffix is appended to that hex digest, and
        // the result is hashed again, so only this second digest is sent, never the typed
        // password.
        String md5PwdStr = MD5Encrypt.md5(
                MD5Encrypt.md5(passwordStr, "utf-8") + "dadabus", "utf-8");
        params.put("password", md5PwdStr);

        // Every onSuccess path, including parse errors, hides the progress dialog in its finally
        // block, and onFailure hides it explicitly, so the dialog shown above is always closed.
        DdHttpClient.postBase(this, "user/kbUser/userLogin.json", params,
                new JsonHttpResponseHandler() {

                    /**
                     * handle success
                     */
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {

                            Log.d("user_login", response.toString());
                            // getString throws if "code" is missing, which sends the response to
                            // the catch block as a parse failure.
                            String code = response.getString("code");
                            if (code.equals("0")) {// 0 访问成功
                                UserInfo userInfo = JSON.parseObject(
                                        response.getString("data"),
                                        UserInfo.class);
                                // The user is tagged with this login type before being stored, so
                                // later reads of the stored user can tell how it signed in.
                                userInfo.setLoginType("kb");
                                DdPreference.spWriteLoginUserInfo(
                                        LoginByPwdActivity.this, userInfo);

                                showToast("登录成功");
                                // Either branch finishes this activity after the user has been
                                // stored, so the next screen can read it from preferences.
                                if (isLoginBack) {
                                    Intent i = new Intent();
                                    // The caller receives the whole response text as the result
                                    // extra, not only the data object.
                                    i.putExtra("result", response.toString());
                                    setResult(RESULT_OK, i);
                                    finish();
                                } else {// 此处需要在退出activity前打开首页
                                    Intent intent = new Intent(
                                            LoginByPwdActivity.this,
                                            MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                            } else {
                                // optString gives an empty string when "msg" is absent, so a
                                // non-zero code is still handed to ExceptionUtil with a message.
                                String msg = response.optString("msg");

                                ExceptionUtil.httpStatus(code, msg,
                                        LoginByPwdActivity.this, 1110);
                            }

                        } catch (Exception e) {
                            ExceptionUtil.httpParceDataFailed(e,
                                    getApplicationContext());
                            Log.e(DbBaseActivity.TAG,
                                    "Exception: " + Log.getStackTraceString(e));
                        } finally {
                            hideProgresDialog();
                        }
                    }

                    /**
                     * handle failure
                     */
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                        // Network or HTTP errors are reported through ExceptionUtil and logged;
                        // nothing is written to preferences on this path.
                        ExceptionUtil.httpFailed(throwable,
                                getApplicationContext());

                        hideProgresDialog();
                        Log.e(DbBaseActivity.TAG,
                                "Exception: " + Log.getStackTraceString(throwable));

                    }

                });

    }

    @Override
    public void onClick(View v) {

        // The phone-login link is not routed here; it has its own listener set in listener().
        switch (v.getId()) {

            case R.id.btn_login_login:

                loginRequest();

                break;

            case R.id.tv_login_register:
                // 跳入注册页面
                Intent register_account = new Intent(this, RegisterAccountActivity.class);
                startActivity(register_account);
                break;
            case R.id.tv_login_forgetpwd:
                // 跳入忘记密码页面
                Intent forget_password = new Intent(this, ResetPasswordActivity.class);
                startActivity(forget_password);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPageEnd runs before onPause so that each page span opened by onPageStart in onResume
        // is closed within the same session.
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver field is passed to the local broadcast manager before the base class tears
        // the activity down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                wxOAuthbdReceive);
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are read here on every edit, because this single watcher is attached to the
        // account and the password field alike.
        String strPhone = tvAccount.getText().toString();
        String strPwd = tvPwd.getText().toString();
        // Lengths are untrimmed: an 11-character account with a 6-character password enables
        // login, while a 10-character account or a 5-character password disables it.
        if (strPhone.length() >= 11 && strPwd.length() >= 6) {
            btnLogin.setEnabled(true);
        } else {
            btnLogin.setEnabled(false);
        }
    }

}
