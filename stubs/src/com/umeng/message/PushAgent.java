package com.umeng.message;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's push SDK, which no registry serves. There is no push server: a message
 * reaches the app only when something hands it to the registered handler.
 */
public class PushAgent {
    private static PushAgent instance;
    private UmengMessageHandler messageHandler;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
        Log.d("PushAgent", "setDebugMode " + debug);
    }

    public void setResourcePackageName(String packageName) {
        Log.d("PushAgent", "setResourcePackageName " + packageName);
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void enable() {
        Log.d("PushAgent", "enable");
    }

    public void onAppStart() {
        Log.d("PushAgent", "onAppStart");
    }
}
