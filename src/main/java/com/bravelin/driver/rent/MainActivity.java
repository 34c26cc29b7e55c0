/*
 * Hosts a pull-to-refresh WebView that shows the driver H5 pages and bridges them to native
 * features. onCreate sets up the WebView, copies persisted HTTP cookies into the WebView cookie
 * store, prepares a location client and a sound pool, then loads a push-redirect URL or the intent
 * or main URL. Page script calls the JsObject methods to start location, play a sound, log in or
 * out, toggle the header or pull-down, or start an update. Native code answers through javascript:
 * URLs built from callback names it has stored. Load errors go from the WebViewClient through the
 * handler to the empty-view layout, and lifecycle hooks pause and resume location, sound,
 * analytics and a screen wake lock.
 */
package com.bravelin.driver.rent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bravelin.driver.rent.pullToRefresh.PullToRefreshLayout;
import com.bravelin.driver.rent.pullToRefresh.PullableWebView;
import com.bravelin.driver.rent.utils.DdHttpClient;
import com.bravelin.driver.rent.utils.EmptyViewLayout;
import com.bravelin.driver.rent.utils.ExceptionUtil;
import com.bravelin.driver.rent.utils.ModelHelper;
import com.bravelin.driver.rent.utils.Utils;
import com.bravelin.driver.rent.utils.VerInfoEntity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives location results itself, because it is registered as the listener of mLocationClient in
 * onCreate.
 */
public class MainActivity extends HeaderActivity implements AMapLocationListener {
    /**
     * 加载WebView的地址
     */
    public static final String KEY_WEBVIEW_URL = "key_webview_url";
    /**
     * push新消息参数
     */
    private static final String KEY_PUSH_PARAMS = "pushParams";

    /**
     * Boolean intent extra; when true, onCreate shows the header and uses the KEY_EDIT_ITEM extra
     * as its title.
     */
    public static final String KEY_SHOW_HEAD = "key_is_show_head";
    public static final String KEY_EDIT_ITEM = "key_edit_item";


    /**
     * Request code passed to Utils.openGPS by the GPS dialog; onActivityResult re-checks GPS when
     * that screen returns.
     */
    private static final int TYPE_SHOW_CONTENT = 110;
    /**
     * 显示错误
     */
    private static final int TYEP_SHOW_ERROR = 111;
    /**
     * Request code whose successful result loads loginGoUrlByH5, or mainUrl when that is empty.
     */
    private static final int REQUEST_LOGIN_BY_H5 = 220;


    /**
     * Created in onCreate on the main thread; onReceivedError sends TYEP_SHOW_ERROR messages to it
     * so the error view is updated there.
     */
    protected Handler handler;
    private PullToRefreshLayout pullRefreshLayout;
    private PullableWebView webView;
    private EmptyViewLayout emptyViewLayout;

    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    /**
     * Name of the page's JavaScript function that receives the login result, stored by
     * JsObject.autoLogin and invoked from onNewIntent and onActivityResult.
     */
    private String autoLoginCallback;
    /**
     * Stream id returned by the last play call, 0 before any sound has played; pause, resume and
     * stop act on it.
     */
    private int nowPlayStreamId = 0;
    /**
     * Current page address, updated in onPageStarted and reloaded by pull-to-refresh.
     */
    private String url;
    /**
     * Set by the page through JsObject.isMainPage; when true, back presses ask the page to quit
     * instead of navigating back.
     */
    private boolean isMainPage = false;
    private String mainUrl;
    private String mainUrlSuffix = "rent/driver/";
    private String pushParams;

    public AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption locationOption;
    /**
     * Name of the page function that receives coordinates in onLocationChanged.
     */
    private String locCallback;
    private boolean isShowHeadLayout = false;
    /**
     * Interval in milliseconds from the last loc call; 0 means one-shot mode, and onResume
     * restarts location only when this is non-zero.
     */
    private int locMs = 0;
    private float locDis = 0;
    /**
     * Set when location was stopped in onPause or GPS was found off, so onResume knows to restart
     * continuous location.
     */
    private boolean isNeedResumeLoc = false;
    private PowerManager pManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Target loaded after a successful REQUEST_LOGIN_BY_H5 result; null or empty falls back to
     * mainUrl.
     */
    private String loginGoUrlByH5 = null;
    long lastPressTime = 0l;
    private PowerManager.WakeLock wl;
    /**
     * Created in onCreate; onDestroy cancels it together with quitTask when either exists.
     */
    private Timer quitTimer;
    private TimerTask quitTask;

    /**
     * On success (error code 0), calls locCallback with latitude and longitude as quoted strings:
     * with callback onLoc and 31.2, 121.4 it runs javascript:onLoc('31.2' , '121.4' ). On null or
     * an error it calls the function with no arguments, so the page can tell that the fix failed.
     * Both calls are posted so loadUrl runs on the WebView's thread.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        if (amapLocation != null && amapLocation.getErrorCode() == 0) {

            String province = amapLocation.getProvince();
            String cityCode = amapLocation.getCityCode();
            String mCity = amapLocation.getCity();
            String mDistrict = amapLocation.getDistrict();
            final String mLat = Double.toString(amapLocation.getLatitude());
            final String mLon = Double.toString(amapLocation.getLongitude());
            String mAddress = amapLocation.getAddress();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + locCallback + "('" + mLat + "' , '" + mLon + "' )");
                }
            });

        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + locCallback + "()");
                }
            });

        }

    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main page address: the H5 base plus "rent/driver/"; it is also the cookie URL used by
        // addCookieAndSyn.
        mainUrl = DdHttpClient.getUrlH5Base() + mainUrlSuffix;

        // Handles only TYEP_SHOW_ERROR. Missing bundle values fall back to a generic failure text
        // and a null URL, and a missing network connection replaces the WebView's description with
        // a no-network message.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                String errormsg = data.getString("errorDesc", "加载失败了");
                final int errorCode = data.getInt("errorCode", 0);
                final String errorUrl = data.getString("errorUrl", null);

                switch (msg.what) {
                    case TYEP_SHOW_ERROR: {
                        if (!ModelHelper.isNetworkAvailable(getApplicationContext())) {
                            emptyViewLayout.setErrorMessage("无可用网络，请检查后重试");
                        } else {
                            emptyViewLayout.setErrorMessage(errormsg);
                        }
                        emptyViewLayout.setShowErrorButton(true);
                        emptyViewLayout.setTitleErrorButton("点击重试");
                        emptyViewLayout.setErrorButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry reloads the URL that failed, not the current url field,
                                // then hides the error view.
                                webView.loadUrl(errorUrl);
                                emptyViewLayout.showContentView();
                            }
                        });
                        emptyViewLayout.showError();
                    }
                    break;
                    default:
                        break;
                }

            }

        };

        setContentView(R.layout.activity_main);
        setHideHeadLaout();

        // With GPS off, marks location for restart and shows the non-cancelable GPS dialog; with
        // GPS on, closes a dialog left showing. The same check runs in onResume and after the
        // settings screen returns.
        if (!Utils.isOPen(this)) {
            isNeedResumeLoc = true;
            showOpenGpsDialog();
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        }
        pullRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_refreshlayout);
        // Reloads the page whose load last started; onPageFinished or onReceivedError ends the
        // refresh animation.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                webView.loadUrl(url);
            }
        });

        webView = ((PullableWebView) findViewById(R.id.pullview));
        // Wraps the WebView so the handler can swap it for an error view and back.
        emptyViewLayout = new EmptyViewLayout(this, webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        // 设置webview缩放到合适大小
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 启用Js支持
        webSettings.setJavaScriptEnabled(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(false);
        // 允许访问文件
        webSettings.setAllowFileAccess(true);
        // 开启本地dom存储
        webSettings.setDomStorageEnabled(true);
        // 开启缓存机制
        webSettings.setAppCacheEnabled(true);
        // 支持DB
        webSettings.setDatabaseEnabled(true);

        // Stays empty when the package lookup fails, so the user agent then ends with just the app
        // marker and a space.
        String version = "";

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e1) {

            Log.e("", e1.getMessage());
        }
        // Appends an app marker and the version name to the system agent, letting pages detect
        // they run inside this app.
        webSettings.setUserAgentString(System.getProperty("http.agent") + " KuaibaRentDriver " + version);

        // Exposes JsObject to page script; its annotated methods are called on the WebView's
        // background bridge thread, not the UI thread.
        webView.addJavascriptInterface(new JsObject(), "kuaiba_driverrent");
        webView.setWebChromeClient(new MyWebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Allows remote inspection of page content only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        webView.setWebViewClient(new WebViewClient() {

            // Stops the load, blanks the view and sends the description, code and failing URL to
            // the handler, then marks the pull-to-refresh as failed.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.stopLoading();
                view.clearView();

                Message msg = handler.obtainMessage();
                msg.what = TYEP_SHOW_ERROR;
                Bundle data = new Bundle();
                data.putString("errorDesc", description);
                data.putInt("errorCode", errorCode);
                data.putString("errorUrl", failingUrl);
                msg.setData(data);
                handler.sendMessage(msg);
                pullRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pullRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Keeps url in step with navigation, so pull-to-refresh reloads the latest page.
                MainActivity.this.url = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Intercepts tel: links: shows the number with the four-character scheme stripped
                // and dials only after confirmation, returning true so the WebView does not load
                // it. Other URLs return false and load in the WebView.
                if (url.startsWith("tel:")) {
                    AlertDialog.Builder buidler = new AlertDialog.Builder(MainActivity.this);
                    buidler.setTitle("您确定要拨打电话？");
                    buidler.setMessage(url.substring(4));
                    buidler.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                            startActivity(intent);

                        }
                    });
                    buidler.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = buidler.create();
                    dialog.show();
                    return true;
                }
                return false;
            }


        });

        // Defaults to one high-accuracy fix with address; JsObject.loc reconfigures the option
        // before each start.
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(this);
        // 设置定位参数
        locationOption = new AMapLocationClientOption();
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(true);
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationListener(this);
        mLocationClient.setLocationOption(locationOption);

        // Up to four simultaneous streams on the music stream; sound id 1 maps to the single raw
        // resource that play uses.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);

        soundPoolMap = new HashMap<Integer, Integer>();
        soundPoolMap.put(1, soundPool.load(this, R.raw.test, 1));
        // Copies stored session cookies into the WebView before the first load, so the page starts
        // logged in.
        addCookieAndSyn();
        Intent intent = getIntent();
        // Falls back to mainUrl when the extra is missing or empty.
        url = "";
        if (intent != null) {
            url = intent.getStringExtra(KEY_WEBVIEW_URL);
            pushParams = intent.getStringExtra(KEY_PUSH_PARAMS);
            isShowHeadLayout = intent.getBooleanExtra(KEY_SHOW_HEAD, false);
            if (isShowHeadLayout) {
                setShowHeadLayout();
                setActivityHeaderTitle(intent.getStringExtra(KEY_EDIT_ITEM));
            } else {
                setHideHeadLaout();
            }
            if (TextUtils.isEmpty(url)) {
                url = mainUrl;
            }
        }

        // Push parameters take priority and load the push-redirect page, while url still holds the
        // page that pull-to-refresh would load.
        if (!TextUtils.isEmpty(pushParams)) {
            webView.loadUrl(DdHttpClient.getUrlH5Base() + "rent/driver/pushredirect?" + pushParams);
        } else {
            webView.loadUrl(url);
        }

        quitTimer = new Timer();
    }

    /**
     * 发送退出请求
     */
    private void requestLogout() {
        // Shows a progress dialog and posts a logout request. A "0" code logs off locally and
        // clears both the HTTP client's cookies and the WebView's. Other codes go to
        // ExceptionUtil.httpStatus with 1110, the request code onActivityResult treats as a login
        // result. The dialog is hidden in finally and in onFailure, so it closes on every path.
        showProgresDialog("退出登录中...");
        RequestParams params = DdHttpClient.getRequestParam(this);
        DdHttpClient.postBase(this, "user/kbUser/logout.json", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("logout", response.toString());
                    String code = response.optString("code");

                    if (code.equals("0")) {
                        Toast.makeText(MainActivity.this, "您已退出账户", Toast.LENGTH_SHORT).show();
                        ModelHelper.logOff(MainActivity.this);
                        DdHttpClient.clearCookies(MainActivity.this);
                        removeCookie(MainActivity.this);
                    } else {
                        String msg = response.optString("msg");
                        ExceptionUtil.httpStatus(code, msg, MainActivity.this, 1110);
                    }
                } catch (Exception e) {
                    ExceptionUtil.httpParceDataFailed(e, MainActivity.this);
                    Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(e));
                } finally {
                    hideProgresDialog();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, Throwable arg3, JSONObject arg2) {
                ExceptionUtil.httpFailed(arg3, MainActivity.this);
                Log.e(DbBaseActivity.TAG, "Exception: " + Log.getStackTraceString(arg3));
                hideProgresDialog();
            }
        });
    }

    /**
     * setIntent makes later getIntent calls see this intent. Push parameters reload the redirect
     * page; a "result" extra is treated as a login result: cookies are resynced first, then
     * autoLoginCallback receives it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent != null) {
            pushParams = intent.getStringExtra(KEY_PUSH_PARAMS);
            if (!TextUtils.isEmpty(pushParams)) {
                webView.loadUrl(DdHttpClient.getUrlH5Base() + "rent/driver/pushredirect?" + pushParams);
            }
            String result = intent.getStringExtra("result");
            if (!TextUtils.isEmpty(result)) {
                addCookieAndSyn();
                webView.loadUrl("javascript:" + autoLoginCallback + "('" + result + "')");
            }
        }

    }

    /**
     * Tells the page about foreground and background changes through its KBRent object.
     */
    @Override
    public void onBackToForeGround() {
        super.onBackToForeGround();
        webView.loadUrl("javascript:KBRent.onEnterForeground('')");
    }

    @Override
    public void onGoBackGround() {
        super.onGoBackGround();
        webView.loadUrl("javascript:KBRent.onEnterBackground('')");
    }

    /**
     * Main page: lets the page decide about quitting. Page with history: tells the page which URL
     * it is leaving, then goes back. Otherwise the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (isMainPage) {
            onPressQuitApp();
        } else if (webView.canGoBack()) {
            String url = webView.getUrl();
            webView.loadUrl("javascript:KBRent.onBack('" + url + "')");
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void leftBtnClick(View srcView) {
        onBackPressed();
    }

    /**
     * Leaves the quit decision to the page's KBRent.onQuit, which can answer through
     * JsObject.quitApp; the press time is only recorded.
     */
    private void onPressQuitApp() {
        long nowTime = System.currentTimeMillis();
        webView.loadUrl("javascript:KBRent.onQuit()");
        lastPressTime = nowTime;
    }

    /**
     * Writes one cookie into the WebView store for url, marked httponly, after allowing
     * third-party cookies on Lollipop and later. The sync call serves older WebViews. Exceptions
     * are logged, so one bad cookie does not stop the loop in addCookieAndSyn.
     */
    private void syncCookie(Context context, String url, Cookie cookie) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
            String cookieStr = cookie.getName() + "=" + cookie.getValue()
                    + "; domain=" + cookie.getDomain()
                    + "; path=" + cookie.getPath()
                    + "; httponly=true";
            // log without the cookie value
            Log.i("webview_cookie", cookie.getName() + "; domain=" + cookie.getDomain()
                    + "; path=" + cookie.getPath());
            cookieManager.setCookie(url, cookieStr);
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            Log.e("Nat: ", e.toString());
        }
    }

    /**
     * Drops every WebView cookie; used on logout so the page loses its session too.
     */
    private void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Re-checks GPS, restarts location only when it was stopped and the page asked for an
     * interval, resumes the last sound and acquires a bright-screen wake lock. onPause releases
     * that lock, so each resume and pause pair holds exactly one lock.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (!Utils.isOPen(this)) {
            isNeedResumeLoc = true;
            showOpenGpsDialog();
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        }
        if (isNeedResumeLoc && locMs != 0) {
            mLocationClient.startLocation();
            isNeedResumeLoc = false;
        }
        soundPool.resume(nowPlayStreamId);

        pManager = ((PowerManager) getSystemService(POWER_SERVICE));
        mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, getClass().getSimpleName());
        mWakeLock.acquire();

    }

    /**
     * Releases the sound pool, cancels the quit timer and task if present, and destroys the
     * location client.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.loadUrl(null);
        soundPool.stop(nowPlayStreamId);
        soundPool.release();
        if (quitTask != null) {
            quitTask.cancel();
        }
        if (quitTimer != null) {
            quitTimer.cancel();
        }
        mLocationClient.onDestroy();
    }

    public boolean isMainPage() {
        return isMainPage;
    }

    public void setIsMainPage(boolean isMainPage) {
        this.isMainPage = isMainPage;
    }

    /**
     * Mirrors onResume: pauses the sound, releases the wake lock and stops location, flagging it
     * for restart. Exceptions from stopLocation are ignored, so the flag is not set then.
     */
    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        soundPool.pause(nowPlayStreamId);
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        try {
            mLocationClient.stopLocation();// 停止定位后，本地定位服务并不会被销毁
            isNeedResumeLoc = true;
        } catch (Exception e) {
        }

        super.onPause();

    }

    /**
     * Copies each cookie from the persistent store into the WebView cookie manager under mainUrl;
     * an empty store copies nothing.
     */
    private void addCookieAndSyn() {

        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        List<Cookie> cookies = myCookieStore.getCookies();
        for (Cookie cookieStr : cookies) {
            syncCookie(MainActivity.this, mainUrl, cookieStr);
        }

    }

    /**
     * Code 1110 is a login result: cookies are resynced even on cancel, and an OK result is passed
     * to autoLoginCallback. REQUEST_LOGIN_BY_H5 loads loginGoUrlByH5 or mainUrl. TYPE_SHOW_CONTENT
     * re-checks GPS after the settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1110: {
                addCookieAndSyn();
                if (resultCode == RESULT_OK && data != null) {
                    final String result = data.getStringExtra("result");
                    webView.loadUrl("javascript:" + autoLoginCallback + "('" + result + "')");
                }

            }
            break;
            case REQUEST_LOGIN_BY_H5: {
                addCookieAndSyn();
                if (resultCode == RESULT_OK && data != null) {
                    final String result = data.getStringExtra("result");
                    Log.i("login", "loginGoUrlByH5: " + loginGoUrlByH5);
                    if (!TextUtils.isEmpty(loginGoUrlByH5)) {
                        webView.loadUrl(loginGoUrlByH5);
                    } else {
                        webView.loadUrl(mainUrl);
                    }
                }

            }
            break;
            case TYPE_SHOW_CONTENT: {
                if (!Utils.isOPen(this)) {
                    isNeedResumeLoc = true;
                    showOpenGpsDialog();
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }
            break;
            default:
                break;
        }

    }

    /**
     * Shared by every GPS check, which either shows it or cancels it.
     */
    OpenGpsDialog dialog;

    /**
     * Creates a new dialog only when none is showing, so repeated checks do not stack dialogs.
     */
    private void showOpenGpsDialog() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = new OpenGpsDialog(this);
            dialog.show();
        }

    }

    /**
     * Adds no overrides, so it keeps default WebChromeClient behavior.
     */
    class MyWebChromeClient extends WebChromeClient {
    }

    /**
     * Bridge methods callable from page script, registered in onCreate.
     */
    class JsObject {

        @JavascriptInterface
        public void loc(String callback, float ms, float dis) {
            locCallback = callback;
            locMs = (int) ms;
            locDis = dis;
            if (locMs == 0) {
                locationOption.setOnceLocation(true);
            } else {
                locationOption.setOnceLocation(false);
                locationOption.setInterval(locMs);
            }
            mLocationClient.setLocationOption(locationOption);
            // 启动定位
            mLocationClient.startLocation();

        }

        @JavascriptInterface
        public void loc(String callback) {
            loc(callback, 0, 0);

        }

        @JavascriptInterface
        public void quitApp() {
            closeApp();

        }

        @JavascriptInterface
        public void cancelQuitApp() {

        }

        @JavascriptInterface
        public void stopLoc() {
            try {
                mLocationClient.stopLocation();// 停止定位后，本地定位服务并不会被销毁
            } catch (Exception e) {
            }

        }

        @JavascriptInterface
        public void play(String type) {
            soundPool.setVolume(soundPoolMap.get(1), 1, 1);
            nowPlayStreamId = soundPool.play(soundPoolMap.get(1), 1, 1, 0, 0,
                    1);
        }

        @JavascriptInterface
        public void isMainPage(String isMainPage) {
            setIsMainPage(isMainPage.trim().equals("1"));
        }

        @JavascriptInterface
        public void setPullToRefresh(String enable) {
            if (TextUtils.isEmpty(enable) || enable.trim().equals("1")) {
                webView.setCanPullDown(true);
            } else if (enable.trim().equals("0")) {
                webView.setCanPullDown(false);
            }
        }

        @JavascriptInterface
        public String getInfo() {
            VerInfoEntity verInfoObj = new VerInfoEntity();
            verInfoObj.setOs("android");
            verInfoObj.setType("'KuaibaRentDriver'");
            verInfoObj.setVersion(ModelHelper.getAppVerName(MainActivity.this));
            return JSON.toJSONString(verInfoObj);
        }

        @JavascriptInterface
        public void update(String url) {
            Intent intent = new Intent(MainActivity.this, UpdateAppService.class);
            intent.putExtra(UpdateAppService.KEY_APKURL, url);
            startService(intent);
        }

        @JavascriptInterface
        public void LoginOut() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestLogout();
                }
            });

        }

        @JavascriptInterface
        public void hideHeaderLayout() {
            setHideHeadLaout();
        }

        @JavascriptInterface
        public void showHeaderLayout() {
            setShowHeadLayout();
        }


        @JavascriptInterface
        public void autoLogin(final String callback) {
            autoLoginCallback = callback;
            if (!ModelHelper.checkLoginStatus(MainActivity.this)) {
                Intent gologin = new Intent(MainActivity.this, LoginByPwdActivity.class);
                gologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                gologin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(gologin, 1110);
            } else {
                ExceptionUtil.autoLogin(MainActivity.this, new ExceptionUtil.Operation() {
                    @Override
                    public void autoLoginSucessed(final String result) {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                addCookieAndSyn();
                                webView.loadUrl("javascript:" + callback + "('" + result + "')");
                            }
                        });
                    }
                }, 1110);

            }
        }

    }

    /**
     * Cannot be cancelled by back or outside touch; its only button opens the GPS settings with
     * TYPE_SHOW_CONTENT, and it is cancelled once a later check finds GPS on.
     */
    class OpenGpsDialog extends Dialog {

        public OpenGpsDialog(Context context) {
            super(context, R.style.KbTheme_dialog_Dim);
            setContentView(R.layout.dialog_opengps);
            Button bntGoSet = (Button) findViewById(R.id.btn_goset);
            bntGoSet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.openGPS(MainActivity.this, TYPE_SHOW_CONTENT);

                }
            });
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

    }

}
