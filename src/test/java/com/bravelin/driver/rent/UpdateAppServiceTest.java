/*
 * Tests the update download from the bridge's update call to the finished installer. It uses a
 * local HttpServer on a free port whose handler sends the first 10000 of 20000 bytes and then
 * waits on a latch. While the transfer is paused, the test can check the progress notification and
 * see that the service is still running. It then releases the rest and expects the install intent
 * and the whole file. A second download from a path sent with no declared size is expected to fail
 * with a toast.
 */
package com.bravelin.driver.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest {

    @Test
    public void downloadsThenOffersTheInstallerAndRefusesAnUnsizedFile() throws Exception {
        // Only the length matters; the bytes are all zero.
        byte[] apk = new byte[20000];
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        CountDownLatch rest = new CountDownLatch(1);
        files.createContext("/", ex -> {
            // /app.apk declares its 20000 bytes. Any other path passes 0, which makes HttpServer
            // use chunked encoding with no Content-Length.
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/app.apk") ? apk.length : 0);
            ex.getResponseBody().write(apk, 0, 10000);
            ex.getResponseBody().flush();
            try {
                // Chunked requests also wait here, but the latch is already released by the time
                // the second service starts.
                rest.await(); // the second half waits until the test has seen the progress
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            ex.getResponseBody().write(apk, 10000, 10000);
            ex.close();
        });
        files.start();
        String base = "http://localhost:" + files.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        // The path where the service is expected to save the file; it is deleted in finally.
        File saved = new File("/sdcard/download/快巴.apk");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = main.findViewById(R.id.pullview);
            ((MainActivity.JsObject) shadowOf(web).getJavascriptInterface("kuaiba_driverrent")).update(base + "/app.apk");
            Intent service = shadowOf(main).getNextStartedService();
            // Skips other services started by the activity until the update service's intent is
            // found.
            while (!service.getComponent().getClassName().equals(UpdateAppService.class.getName())) {
                service = shadowOf(main).getNextStartedService(); // the location SDK starts its own
            }
            assertEquals(base + "/app.apk", service.getStringExtra(UpdateAppService.KEY_APKURL));
            // Flags 0 and start id 1.
            ServiceController<UpdateAppService> sc = Robolectric.buildService(UpdateAppService.class, service).create().startCommand(0, 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            TestSupport.waitFor(() -> shadowOf(nm).getNotification(0) != null);
            // Halfway, the notification shows the rate and the service is still running.
            TestSupport.waitFor(() -> ((TextView) shadowOf(nm).getNotification(0).contentView.apply(app, null)
                    .findViewById(R.id.name)).getText().toString().matches("[1-9]\\d*%"));
            assertFalse(shadowOf(sc.get()).isStoppedBySelf());
            // Releases the second half of the body.
            rest.countDown();
            // The installer is started from the application context, not from the activity.
            TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(apk.length, saved.length());
            // The "finished" title must still be there after the service is destroyed.
            sc.destroy(); // the finished notification stays to install from
            assertEquals("下载完成", shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

            // Start id 2. With no declared size the service is expected to refuse the download and
            // show the failure toast.
            Robolectric.buildService(UpdateAppService.class, new Intent().putExtra(UpdateAppService.KEY_APKURL, base + "/chunked"))
                    .create().startCommand(0, 2);
            TestSupport.waitForToast("更新包下载失败, 请稍后再试！");
        } finally {
            // Counted down again in case the test failed before the release, so the handler thread
            // doesn't stay blocked while the server stops.
            rest.countDown();
            files.stop(0);
            saved.delete();
        }
    }
}
