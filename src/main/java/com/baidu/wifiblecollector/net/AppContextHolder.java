/*
 * Keeps one application Context in a static field; each call to setAppContext replaces the one
 * stored before.
 */
package com.baidu.wifiblecollector.net;

import android.content.Context;

/** 
 * Holds an application Context.
 */
public class AppContextHolder {
	private static Context appContext;
	
	/**
     * Stores the given context.
     *
     * @param context An Android context.
     */
	public static void setAppContext(Context context) {
		appContext = context;
	}
}
