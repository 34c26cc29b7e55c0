/*
 * Base activity that ties each screen to app-wide state. It records itself in DbApplication's
 * activity list, listens for the local foreground and background broadcasts and passes them to
 * hooks that subclasses can override, and owns one progress dialog. It also hides the soft
 * keyboard on every touch, and closeApp can finish all tracked activities and end the process.
 */
package com.bravelin.driver.rent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.umeng.message.PushAgent;

public class DbBaseActivity extends AppCompatActivity {

    /**
     * The action and the extra key share the same string: one names the broadcast, the other the
     * extra that holds BACKTO_FOREGROUND or GOTO_BACKGROUND.
     */
    public static final String ACTION_APP_STATUS = "APP_STATUS";
    public static final String APP_STATUS = "APP_STATUS";
    public static final String BACKTO_FOREGROUND = "backto_foreground";
    public static final String GOTO_BACKGROUND = "goto_background";

    protected static String TAG = DbBaseActivity.class.getSimpleName();
    private DbApplication app;
    private DbPostDialog progressDialog;
    BroadcastReceiver appStatusReceive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
        app = (DbApplication) getApplication();
        app.activitys.add(this);
        Activity activity = this;
        // Climbs to the outermost parent, so the progress dialog is built on the top-level
        // activity when this one is embedded in another.
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }

        // 注册接收退到后台，返回到前台的广播
        appStatusReceive = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                //收到broadcast后的动作
                String appStatus = intent.getStringExtra(APP_STATUS);
                // Expects the extra to be present; both senders in DbApplication set it. Any other
                // value is ignored.
                if (appStatus.equals(BACKTO_FOREGROUND)) {
                    onBackToForeGround();
                } else if (appStatus.equals(GOTO_BACKGROUND)) {
                    onGoBackGround();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_APP_STATUS);
        LocalBroadcastManager.getInstance(this).registerReceiver(appStatusReceive, intentFilter);

        progressDialog = new DbPostDialog(activity, "提交信息中...");
    }

    /**
     * Empty hooks for subclasses, called from the receiver registered in onCreate.
     */
    public void onBackToForeGround() {

    }

    public void onGoBackGround() {

    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; this activity's receiver and list entry are
        // dropped here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appStatusReceive);
        if (app.activitys.contains(this)) {
            app.activitys.remove(this);
        }
    }

    /**
     * Finishes every tracked activity, then kills the process.
     */
    public void closeApp() {
        for (Activity activity : app.activitys) {
            activity.finish();
        }
        // 结束进程，退出程序
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void showProgresDialog(String message) {
        // Does nothing while the dialog is already showing, so a second call does not change the
        // visible message.
        if(progressDialog!=null&&!progressDialog.isShowing()) {
            progressDialog.setDialogMessage(message);
            progressDialog.show();
        }
    }

    public void hideProgresDialog(){
        if(progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before each touch reaches the views. If the focused view is active in the input
        // method, the keyboard is hidden first, and the event is still dispatched as usual.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().getCurrentFocus();
        if (v != null && imm.isActive(v)) {
            IBinder token = v.getWindowToken();
            if (token != null) {
                imm.hideSoftInputFromWindow(token,  0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void showToast(String text){
        Toast.makeText(this,text,Toast.LENGTH_SHORT).show();
    }
}
