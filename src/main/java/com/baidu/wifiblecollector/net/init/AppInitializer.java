/*
 * A single static call that passes the context to the UpdateManager singleton; nothing else is set
 * up here.
 */
package com.baidu.wifiblecollector.net.init;

import android.content.Context;

import com.baidu.wifiblecollector.version.UpdateManager;

/**
 * Hands the application context to the singletons that need one.
 */
public class AppInitializer {

    public static void init(Context context) {
        UpdateManager.getInstance().setContext(context);
    }
}
