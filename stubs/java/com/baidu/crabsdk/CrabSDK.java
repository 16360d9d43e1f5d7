// Stand-in for Baidu's CrabSDK crash-report service, which no registry serves: nothing is
// collected or uploaded; the settings MyApplication makes are only kept.
package com.baidu.crabsdk;

import android.content.Context;

public class CrabSDK {
    private static String appKey;
    private static boolean collectScreenshot;
    private static boolean debugMode;
    private static boolean sendPrivacyInformation;
    private static boolean uploadCrashOnlyWifi;

    private CrabSDK() {
    }

    public static void init(Context context, String key) {
        appKey = key;
    }

    public static void setCollectScreenshot(boolean enabled) {
        collectScreenshot = enabled;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void setSendPrivacyInformation(boolean enabled) {
        sendPrivacyInformation = enabled;
    }

    public static void setUploadCrashOnlyWifi(boolean enabled) {
        uploadCrashOnlyWifi = enabled;
    }
}
