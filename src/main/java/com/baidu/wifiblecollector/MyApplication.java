/*
 * Sets up the process at launch: it publishes itself as a static instance, starts the map SDK,
 * AppLifecycle and crash reporting, reads device info, runs the service and app initializers, and
 * chooses a cache directory for later downloads.
 */
package com.baidu.wifiblecollector;

import android.app.Application;
import android.os.Environment;
import android.text.TextUtils;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.wifiblecollector.net.AppContextHolder;
import com.baidu.wifiblecollector.net.AppLifecycle;
import com.baidu.wifiblecollector.net.DeviceUtils;
import com.baidu.wifiblecollector.net.init.AppInitializer;
import com.baidu.wifiblecollector.net.init.ServiceInitializer;

public class MyApplication extends Application {
    public String cachePath = "";
    public static MyApplication instance;


    /**
     * Returns null before onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    private void initCachePath() {
        // Prefers external storage when it is mounted or not removable, and otherwise uses the
        // internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            try {
                // If getExternalCacheDir returns null, the exception is caught and cachePath keeps
                // its earlier value, which sends control to the Downloads fallback below.
                cachePath = getExternalCacheDir().getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(!TextUtils.isEmpty(cachePath)){
                return;
            }
            cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        } else {
            cachePath = getCacheDir().getAbsolutePath();
        }
    }

    /**
     * MarketListActivity reads this as the download path for app updates.
     */
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the code run later in this method can already reach the instance.
        instance = MyApplication.this;
        SDKInitializer.initialize(this);
        AppLifecycle.getInstance().init(getApplicationContext());
        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        CrabSDK.setCollectScreenshot(true);
        CrabSDK.setDebugMode(true);
        CrabSDK.setSendPrivacyInformation(true);
        CrabSDK.setUploadCrashOnlyWifi(false);

        DeviceUtils.getDeviceId(this);
        DeviceUtils.getDeviceModel(this);

        ServiceInitializer.init(getApplicationContext());
        AppInitializer.init(getApplicationContext());
        AppContextHolder.setAppContext(getApplicationContext());

        initCachePath();
    }
}
