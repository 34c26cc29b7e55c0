package com.bravelin.driver.rent.utils;

import android.content.Context;

import com.bravelin.driver.rent.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The app's one HTTP client. The server's base URL (also the H5 site's) is the string resource
 * server_url; the session cookies live in a PersistentCookieStore, where MainActivity reads them.
 */
public class DdHttpClient {
    private static AsyncHttpClient client;
    private static PersistentCookieStore cookieStore;
    private static String baseUrl;

    public static void initDdHttpClient(Context context) {
        baseUrl = context.getString(R.string.server_url);
        cookieStore = new PersistentCookieStore(context);
        client = new AsyncHttpClient();
        client.setCookieStore(cookieStore);
    }

    public static RequestParams getRequestParam(Context context) {
        return new RequestParams();
    }

    public static void postBase(Context context, String path, RequestParams params, ResponseHandlerInterface handler) {
        client.post(context, baseUrl + path, params, handler);
    }

    public static String getUrlH5Base() {
        return baseUrl;
    }

    /**
     * The H5 base joined with a path that starts with '/'.
     */
    public static String getCompleteH5Url(Context context, String path) {
        return baseUrl + path.substring(1);
    }

    public static void clearCookies(Context context) {
        cookieStore.clear();
    }
}
