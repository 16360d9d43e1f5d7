/*
 * Returns the screen width or height in pixels from the activity's display metrics.
 */
package com.baidu.wifiblecollector.net;

import android.app.Activity;

public class ScreenUtils {
	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}
}
