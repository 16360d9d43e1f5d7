/*
 * Shows a custom-layout toast with its text in the app's font. Also checks Chinese mobile number
 * format.
 */
package com.baidu.wifiblecollector.net;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.wifiblecollector.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToastUtils {
	public static void showToast(Activity activity, String notice) {
		// A null activity or an empty notice shows nothing.
		if (activity == null || notice.isEmpty()) {
			return;
		}
		StringBuilder noticeBuilder = new StringBuilder();
		noticeBuilder
			.append("<font face='" + activity.getString(R.string.font_type) + "'>")
			.append(notice)
			.append("</font>");
		LayoutInflater inflater = activity.getLayoutInflater();
		View selfToast = inflater
				.inflate(R.layout.self_toast, null);
		Toast toast = new Toast(activity);
		toast.setView(selfToast);
		TextView textView = selfToast.findViewById(R.id.text_info);
		textView.setText(Html.fromHtml(noticeBuilder.toString()));
		// Lifts the toast one fifth of the screen height above the bottom; on a 1920-pixel screen
		// that is 384 pixels.
		int offsetY = activity.getResources().getDisplayMetrics().heightPixels / 5;
		toast.setGravity(Gravity.BOTTOM, 0, offsetY);
		toast.show();
	}
	
	/**
	 * 验证手机号码
	 * @param mobile
	 * @return true 合法 false 不合法
	 */
	public static final boolean isValidPhone(String mobile) {
		// Accepts exactly 11 digits that start with 1 and have 3 to 9 as the second digit:
		// 15000000000 matches, while 12000000000 fails.
		String reg = "^1[3456789]{1}[0-9]{9}$";
		Pattern ptn = Pattern.compile(reg);
		Matcher m = ptn.matcher(mobile);
		return m.matches();
	}
}
