/*
 * Confirms and uploads one building's collected data. onCreate requires the "bldg", "guid",
 * "phone" and "mkname" extras and closes the screen if any is missing; it then resolves the data
 * folder and builds a progress dialog. The upload button asks for confirmation, reads the saved
 * invite code and calls submitData. submitData checks the network and hands the folder to
 * RawDataUploader, and the result is shown on the UI thread; a success also posts a MessageEvent.
 * Leaving the screen cancels every request in RequestManager.
 */
package com.baidu.wifiblecollector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.wifiblecollector.net2.RawDataUploader;
import com.baidu.wifiblecollector.upload.RequestManager;
import com.baidu.wifiblecollector.net2.ResultCallback;
import com.baidu.wifiblecollector.net.DataRecorder;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;
import com.baidu.wifiblecollector.net.WifiHotspotManager;
import com.baidu.wifiblecollector.result.MessageEvent;
import com.baidu.wifiblecollector.url.NetworkUtils;

import org.greenrobot.eventbus.EventBus;

public class DataSubmitActivity extends Activity {

	private TextView infoText;
	private String phone;
	private String invite;
	private String guid;
	private String buildingName;
	private String dataPath;
	private String marketName;

	/**
	 * Read from the "is_indoormap" extra, with true as the default.
	 */
	private boolean isIndoorMap = true;

	private ProgressDialog progressDialog;
	
	/**
	 * Returns early with a toast when no network is available, so no progress dialog opens and no
	 * uploader is created.
	 */
	private void submitData(String phone, String invite) {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, "请检查您的网络是否正常", Toast.LENGTH_SHORT).show();
			return;
		}

		// upload the collected data
		showProgress(true);
		// Takes the folder and guid set in onCreate plus the account and invite code passed in.
		new RawDataUploader(dataPath, buildingName, phone, guid, invite, new ResultCallback() {
			// The uploader first reports the device count as a success; only its second call
			// tells how the upload went.
			private boolean counted = false;

			@Override
			public void onResult(final boolean success, final String msg) {
				if (!counted) {
					counted = true;
					return;
				}
				// The reply is handled through runOnUiThread because it shows a toast and closes
				// the dialog.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String info = null;
						if (success) {
							info = "上传成功，请等待接收评估报告";
							// On success, posts a MessageEvent carrying the building name and code
							// 2 to EventBus subscribers.
							EventBus.getDefault().post(
									new MessageEvent(buildingName, 2));
						} else {
							// The uploader's message is appended only when non-null.
							info = "上传失败。" + (msg == null ? "" : msg);
						}

						Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG)
								.show();
						showProgress(false);
					}
				});

			}
		}).start();
		
	}
	
	/**
	 * show(true) opens the dialog when it is hidden, and show(false) closes it when it is open. It
	 * relies on onCreate having built progressDialog.
	 */
	private void showProgress(boolean show) {
		if (show && !progressDialog.isShowing()) {
			progressDialog.show();
		} else if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Decides by the button's current label: the start label turns the hotspot on and relabels the
	 * button to stop, while any other label turns it off and relabels it to start.
	 */
	public void hotspotControl(View view) {
		String start = getString(R.string.text_start_hotspot);
		String stop = getString(R.string.text_stop_hotspot);
		String msg = null;
		if (((TextView) view).getText().toString()
				.equalsIgnoreCase(start)) {
			((TextView) view).setText(stop);
			WifiHotspotManager.getInstance(this)
					.setHotspotEnabled(true);
			msg = "热点已开启";
		} else {
			((TextView) view).setText(start);
			WifiHotspotManager.getInstance(this)
					.setHotspotEnabled(false);
			msg = "热点已关闭";
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);

		// The checks run in order: building and guid, then phone, then market name. The first
		// failure ends onCreate before the views and dialog are set up.
		buildingName = getIntent().getStringExtra("bldg");
		guid = getIntent().getStringExtra("guid");
		// Each failed check shows a toast and closes the screen, so later steps and the upload run
		// only when every extra is present.
		if (guid == null || guid.isEmpty()
				|| (buildingName == null || buildingName.isEmpty())) {
			Toast.makeText(this, "数据错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		phone = getIntent().getStringExtra("phone");
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, "数据错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		marketName = getIntent().getStringExtra("mkname");
		if (marketName == null || marketName.isEmpty()) {
			Toast.makeText(this, "商场名字获取失败", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The building's data folder, which RawDataUploader zips and uploads.
		dataPath = DataRecorder.getDataPath(buildingName);

		isIndoorMap = getIntent().getBooleanExtra("is_indoormap", true);

		infoText = findViewById(R.id.info_text);
		String info = "商场名称\n\n" + marketName + "\n";
		info += "\n1.请确认该商场所有楼层数据是否完整\n\n";
		info += "2.数据可能会比较大，建议您连接WI-FI后再上传\n\n";
		infoText.setText(info);
		infoText.setGravity(Gravity.CENTER);

		// Not cancelable, so it stays until the upload callback calls showProgress(false).
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.msg_processing));
		progressDialog.setCancelable(false);
	}

	@Override
	protected void onDestroy() {
		// Cancels every request held by RequestManager's shared instance when the screen closes.
		RequestManager.getInstance().cancelAll();
		super.onDestroy();
	}

	public void upload(View view) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("确认上传数据")
				.setMessage("您确认已经任务完成并上传数据么？")
				.setPositiveButton("立即上传", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The invite code is read from shared preferences on each click,
						// defaulting to "". An empty code stops with a toast before any network
						// check.
						invite = (String) SharedPrefsUtil.getPreference(DataSubmitActivity.this, "invite", "");
						if (TextUtils.isEmpty(invite)) {
							Toast.makeText(DataSubmitActivity.this, "数据错误", Toast.LENGTH_LONG).show();
							return;
						}

						submitData(phone, invite);
						
					}
				})
				.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		alertDialog.show();
	}

}
