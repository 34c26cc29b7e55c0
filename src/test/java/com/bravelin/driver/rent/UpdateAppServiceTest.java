package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest {

    @Test
    public void downloadsThenOffersTheInstallerAndRefusesAnUnsizedFile() throws Exception {
        byte[] apk = new byte[20000];
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        files.createContext("/", ex -> {
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/app.apk") ? apk.length : 0);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        files.start();
        String base = "http://localhost:" + files.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        File saved = new File("/sdcard/download/快巴.apk");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = main.findViewById(R.id.pullview);
            ((MainActivity.JsObject) shadowOf(web).getJavascriptInterface("kuaiba_driverrent")).update(base + "/app.apk");
            Intent service = shadowOf(main).getNextStartedService();
            while (!service.getComponent().getClassName().equals(UpdateAppService.class.getName())) {
                service = shadowOf(main).getNextStartedService(); // the location SDK starts its own
            }
            assertEquals(base + "/app.apk", service.getStringExtra(UpdateAppService.KEY_APKURL));
            Robolectric.buildService(UpdateAppService.class, service).create().startCommand(0, 1);
            TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(apk.length, saved.length());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("下载完成", shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

            Robolectric.buildService(UpdateAppService.class, new Intent().putExtra(UpdateAppService.KEY_APKURL, base + "/chunked"))
                    .create().startCommand(0, 2);
            TestSupport.waitForToast("更新包下载失败, 请稍后再试！");
        } finally {
            files.stop(0);
            saved.delete();
        }
    }
}
