/*
 * Keeps one process-wide wrapper around the private "setting" preferences file, with string get
 * and put. Writes use commit, so they are on disk before putString returns.
 */
package com.baidu.wifiblecollector.net;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingStore {

    private Context context;
    private SharedPreferences preferences;
    private static SettingStore instance;

    private SettingStore(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context is kept and later contexts are ignored; the null check is not
     * synchronized.
     */
    public static SettingStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingStore(context);
        }
        return instance;
    }

    public String getString(String key) {
        // An absent key yields null.
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
