/*
 * Stores and reads typed values in the private "share_data" preferences file. The type of the
 * value passed in chooses the editor or getter method. Every write ends in
 * ApplyCompat.commitEditor, which applies asynchronously when Editor.apply can be found and
 * otherwise commits synchronously.
 */
package com.baidu.wifiblecollector.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsUtil {
    private static final String SHARE_DATA = "share_data";

    public static void removePreference(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(SHARE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(name);
        ApplyCompat.commitEditor(editor);
    }

    public static void clearAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        ApplyCompat.commitEditor(editor);
    }

    /**
     * Objects of any other type are saved as their toString text, so reading them back needs a
     * String default.
     */
    public static void putPreference(Context context, String name, Object obj) {
        SharedPreferences sp = context.getSharedPreferences(SHARE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (obj instanceof String) {
            editor.putString(name, (String) obj);
        } else if (obj instanceof Integer) {
            editor.putInt(name, (int) obj);
        } else if (obj instanceof Boolean) {
            editor.putBoolean(name, (boolean) obj);
        } else if (obj instanceof Float) {
            editor.putFloat(name, (float) obj);
        } else if (obj instanceof Long) {
            editor.putLong(name, (long) obj);
        } else {
            editor.putString(name, obj.toString());
        }
        ApplyCompat.commitEditor(editor);
    }

    /**
     * The default's runtime type decides which getter runs; for example, an Integer default of 0
     * calls getInt and returns 0 when the key is absent. A default of any other type, or null,
     * returns null without reading. Reading a key stored under a different type throws
     * ClassCastException from SharedPreferences.
     */
    public static Object getPreference(Context context, String name, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(SHARE_DATA, Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return sp.getString(name, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(name, (int) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(name, (boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(name, (float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(name, (long) defaultObject);
        }
        return null;
    }

    /**
     * 反射查找apply的方法
     *
     */
    private static class ApplyCompat {

        /**
         * Looked up once, when ApplyCompat is first used; null means every write falls back to
         * commit.
         */
        private static final Method APPLY_METHOD = lookupApplyMethod();

        private static Method lookupApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * apply returns at once and writes in the background. If the lookup failed or the
         * reflective call throws, the exception is printed and commit writes synchronously
         * instead.
         */
        public static void commitEditor(SharedPreferences.Editor editor) {
            try {
                if (APPLY_METHOD != null) {
                    APPLY_METHOD.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            editor.commit();
        }
    }
}
