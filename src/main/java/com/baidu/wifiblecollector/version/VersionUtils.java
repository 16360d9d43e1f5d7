/*
 * Reads the installed version name from the package manager, formats an update's package size, and
 * keeps one skipped version in shared preferences. skipVersion overwrites the stored value and
 * isVersionIgnored compares against it, so only the most recently skipped version is suppressed.
 */
package com.baidu.wifiblecollector.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.wifiblecollector.net.SharedPrefsUtil;

import java.util.Locale;

public class VersionUtils {
    /**
     * 记录用户选择"暂不升级"的版本号
     */
    private static final String KEY_IGNORE_VERSION = "ignore_version";

    /**
     * 当前应用的版本名，取不到时返回空串
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // A null versionName becomes an empty string, so callers never get null back.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 安装包大小(字节)格式化为"12.3M"，大小未知时返回空串
     */
    public static String formatApkSize(UpdateInfo info) {
        long size = info.getApkSize();
        if (size <= 0) {
            return "";
        }
        // Bytes are divided by 1024 twice and rounded to one decimal; for example 12,897,485 bytes
        // gives "12.3M". Locale.US keeps the decimal separator a dot.
        return String.format(Locale.US, "%.1fM", size / 1024f / 1024f);
    }

    /**
     * 忽略该版本，下次检查更新时不再提示
     */
    public static void skipVersion(Context context, String version) {
        SharedPrefsUtil.putPreference(context, KEY_IGNORE_VERSION, version);
    }

    public static boolean isVersionIgnored(Context context, String version) {
        String ignored = (String) SharedPrefsUtil.getPreference(context, KEY_IGNORE_VERSION, "");
        // An empty stored value means nothing was skipped, so an empty version passed in is never
        // reported as ignored.
        return ignored != null && !ignored.isEmpty() && ignored.equals(version);
    }
}
