/*
 * Downloads an APK from a URL passed in the starting intent, saves it to a fixed path on external
 * storage, shows progress in a notification and then opens the package installer. onHandleIntent
 * runs the download synchronously on the IntentService worker thread. Percentage messages go to
 * DownAppHand on a separate HandlerThread, which redraws the custom progress view. At 100 percent
 * the handler swaps in a finished notification under the same id and launches the installer.
 * onDestroy stops that thread by queueing a quit behind any progress messages still waiting.
 */
package com.bravelin.driver.rent;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateAppService extends IntentService {
    private String TAG = getClass().getSimpleName();
    private static final String savePath = "/sdcard/download/";
    private static final String apkFileName = "快巴.apk";
    /**
     * The progress and finished notifications share this id, so each notify replaces the previous
     * entry instead of adding a second one.
     */
    private static final int NOTIFY_ID    = 0;
    /**
     * Message code for progress updates; arg1 carries the percentage from 0 to 100.
     */
    private static final int DOWN_PROGRESS= 0xDF;
    private File    apkFile           ;
    private Context mContext          ;

    RemoteViews    remoteViews   ;
    Notification   mNotification ;
    private DownAppHand                 mHandler;
    private NotificationManager         mNotificationManager;
    /**
     * Intent extra key under which callers pass the download URL; it is the class name with a
     * suffix appended.
     */
    public  static String               KEY_APKURL  = UpdateAppService.class.getName()+"key_apk_url";

    public UpdateAppService() {
        super("UpdateAppService");
        mContext  = this;
    }

    /**
     * Opens the system installer on the saved file through a file URI with the Android package
     * MIME type. FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
     * context rather than an activity.
     */
    private void installApk(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the progress notification goes; the finished one stays to install from.
        if ((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0) mNotificationManager.cancel(NOTIFY_ID);
        // The quit is posted rather than run directly, so it runs on the handler's own looper
        // after any progress messages already queued, including the final 100 percent one.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With redelivery on, if the process is killed before onHandleIntent returns, the system
        // restarts the service and resends the same intent, which starts the download again.
        setIntentRedelivery(true);
        File path = new File(savePath);
        if (!path.exists()) path.mkdirs();
        apkFile = new File(savePath, apkFileName);
        HandlerThread ht = new HandlerThread("updateAppService");
        ht.start();
        // Progress handling gets its own looper thread because the download blocks the
        // IntentService worker thread.
        mHandler = new DownAppHand(ht.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the progress form of the notification up front; onHandleIntent only posts it.
        setUpNotification(null);
    }

    private String apkUrl = "";
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, and downLoadAPK returns only
        // when the transfer ends, so a second intent waits until the first download is done.
        apkUrl          = intent.getStringExtra(KEY_APKURL);
        mNotificationManager.notify(NOTIFY_ID, mNotification);
        Toast.makeText(this, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();
        downLoadAPK();
    }

    /**
     * Builds mNotification in one of two forms. The string "finish" gives a dismissable
     * notification that opens the installer when tapped. Null or any other value gives the ongoing
     * custom-layout progress notification, whose remoteViews stay in a field so the handler can
     * change the bar later.
     */
    private void setUpNotification(String flag) {
        int icon = R.mipmap.ic_launcher;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        long when = System.currentTimeMillis();
        if(!TextUtils.isEmpty(flag)&& flag.equals("finish")){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setWhen(when);
            builder.setSmallIcon(icon);
            builder.setContentTitle("下载完成");
            builder.setContentText("快巴.apk 已下载完毕");
            builder.setContentIntent(contentIntent);
            mNotification = builder.build();
        }else{
            remoteViews = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
            remoteViews.setProgressBar(R.id.progressbar, 100, 0, false);
            remoteViews.setTextViewText(R.id.name, "正在下载快巴 ...");
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity instance
            // instead of stacking a new one on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContent(remoteViews);
            builder.setWhen(when);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setSmallIcon(icon);
            builder.setTicker("开始下载");
            builder.setContentIntent(contentIntent);
            mNotification = builder.build();
        }
    }
    /**
     * @description 下载APK
     */
    private void downLoadAPK() {
        // An initial 0 percent message shows the progress view before any bytes arrive.
        Message message = mHandler.obtainMessage();
        message.what    = DOWN_PROGRESS;
        message.arg1    = 0;
        mHandler.sendMessage(message);
        // Runs on the service's own thread, so the service lasts as long as the download and
        // mHandler's thread shows the progress meanwhile.
        new Runnable(){
            @Override
            public void run() {
                URL url;
                try {
                    url = new URL(apkUrl);
                    HttpURLConnection conn  = (HttpURLConnection) url.openConnection();
                    int length              = conn.getContentLength();
                    // A content length below 1, including the -1 reported when the server sends no
                    // length, ends the run before any file is written, since the percentage needs
                    // a known total.
                    if(length < 1){
                        Toast.makeText(UpdateAppService.this, "更新包下载失败, 请稍后再试！", Toast.LENGTH_LONG).show();
                        return;
                    }
                    conn.connect();
                    InputStream is          = conn.getInputStream();
                    FileOutputStream fos    = new FileOutputStream(apkFile);
                    int count               = 0;
                    byte buf[]              = new byte[1024];
                    int lastRate            = 0;
                    do{
                        int numread     =   is.read(buf);
                        if(numread <= 0){
                            break; //读完数据
                        }else{
                            fos.write(buf,0,numread); // written before its rate is shown, so 100 means the whole file
                            count   += numread;
                            // The percentage is truncated: with a length of 100000, 2048 bytes
                            // give 2 and 3072 bytes give 3.
                            int tmpRate = (int) (((float) count / length) * 100);
                            //每 3% 更新一次
                            if (tmpRate == 100 || tmpRate >= lastRate+3) {
                                lastRate            = tmpRate;
                                Message message     = mHandler.obtainMessage();
                                message.what        = DOWN_PROGRESS;
                                message.arg1        = tmpRate;
                                mHandler.sendMessage(message);
                            }
                        }
                    }while(true);
                    fos.close();
                    is.close();
                } catch(MalformedURLException e) {
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                } catch(IOException e) {
                    Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
                }
            }
        }.run();
    }

    /**
     * Runs on the HandlerThread's looper and acts only on DOWN_PROGRESS, reading the rate from
     * arg1.
     */
    private final class DownAppHand extends Handler {
        public DownAppHand(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case DOWN_PROGRESS:
                    int rate = msg.arg1;
                    // At 100 the progress view is replaced rather than updated: the finished
                    // notification goes out under the same id and the installer opens at once.
                    if(rate ==100){
                        setUpNotification("finish");
                        mNotificationManager.notify(NOTIFY_ID, mNotification);
                        installApk();
                        return;
                    }
                    // Edits the kept RemoteViews and then re-posts the notification, because the
                    // shown entry changes only when notify is called again.
                    remoteViews.setProgressBar(R.id.progressbar, 100, rate, false);
                    remoteViews.setTextViewText(R.id.name, rate+"%");
                    mNotificationManager.notify(NOTIFY_ID,mNotification);
                    break;
            }
        }
    }
}
