package com.baidu.wifiblecollector.net;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {
	public static int getScreenWidth(Activity activity) {
		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		return screenWidth;
	}
	
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		return screenHeight;
	}
}
