/*
 * Entry screen for a collection session: the user syncs time, names the building, picks WIFI, BLE
 * and sensors, then starts either tagged-point scanning or plain scanning. SyncTimeActivity
 * returns the sync result (master flag, offset and sync moment), which is saved through
 * DataRecorder and restored on the next launch if it is under six hours old. That result also
 * decides which scan button stays enabled. A ticker redraws the synced clock every second. The
 * menu leads either to UploadDataActivity for a building folder that holds data, or to a dialog
 * that fills in DataSubmitActivity's required extras.
 */
package com.baidu.wifiblecollector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.wifiblecollector.net.DataRecorder;
import com.baidu.wifiblecollector.net.DeviceUtils;
import com.baidu.wifiblecollector.net.PermissionHelper;
import com.baidu.wifiblecollector.net.SettingStore;
import com.baidu.wifiblecollector.net.WifiHotspotManager;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {

	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private LinearLayout settingsLayout;
	private CheckBox wifiCheckBox;
	private CheckBox bleCheckBox;
	private CheckBox sensorCheckBox;
	private EditText buildingNameInput;
	private TextView timeText;

	/**
	 * Wall-clock moment of the last sync, checked against the six-hour limit.
	 */
	private long syncTimestamp = 0;
	/**
	 * Offset in milliseconds added to the local clock for display, and passed to plain scanning as
	 * "diff".
	 */
	private long timeDiff = 0;
	/**
	 * Set by the sync result. After a restore, a master keeps tagged scanning and any other device
	 * keeps plain scanning.
	 */
	private boolean masterDevice = false;
	
	private boolean timeSynced = false;

	/**
	 * These three flags mirror the checkboxes. The bindViews listener updates them, and they are
	 * read when validating and building scan intents.
	 */
	private boolean wifiChecked = true;
	private boolean bleChecked = false;
	private boolean sensorChecked = false;

	private Handler handler = new Handler();
	/**
	 * Reposts itself every 1000 ms until onDestroy removes it. With a timeDiff of 1500, the clock
	 * reads 1.5 s ahead of the device.
	 */
	private Runnable timeTicker = new Runnable() {
		
		@Override
		public void run() {
			if (timeSynced) {
				long now = System.currentTimeMillis() + timeDiff;
				timeText.setText(DATE_FORMAT.format(new Date(now)));
			} else {
				timeText.setText("时间未同步，请先同步时间");
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * After saved networks are cleared, mode 1 retries tagAndScan and mode 2 retries onlyScan,
	 * passing the real button so the connection check runs again. If clearing fails, the system
	 * Wi-Fi settings open instead.
	 */
	private void showScanWarning(final int mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder
				.setMessage("采集时请勿连接任何WIFI，请到WIFI设置中清除当前连接的WIFI信息")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (WifiHotspotManager.getInstance(getBaseContext())
								.clearSavedNetworks()) {
							if (mode == 1) {
								tagAndScan(findViewById(R.id.tag_and_scan));
							} else if (mode == 2) {
								onlyScan(findViewById(R.id.only_scan));
							}
						} else {
							startActivity(new Intent(
									Settings.ACTION_WIFI_SETTINGS));
						}
					}
				}).create();
		dialog.show();
	}

	/**
	 * Enabling a layout does not pass down to its children, so each control is also set one by
	 * one.
	 */
	private void setControlsEnabled(boolean enable) {
		settingsLayout.setEnabled(enable);
		buildingNameInput.setEnabled(enable);
		findViewById(R.id.tag_and_scan).setEnabled(enable);
		findViewById(R.id.only_scan).setEnabled(enable);
		wifiCheckBox.setEnabled(enable);
		bleCheckBox.setEnabled(enable);
		sensorCheckBox.setEnabled(enable);
	}

	private void bindViews() {
		settingsLayout = findViewById(R.id.collect_setting);
		buildingNameInput = findViewById(R.id.building_name);
		timeText = findViewById(R.id.time_text);
		wifiCheckBox = findViewById(R.id.collect_wifi);
		bleCheckBox = findViewById(R.id.collect_ble);
		sensorCheckBox = findViewById(R.id.collect_sensor);

		// One listener serves all three boxes and picks the flag to update by the view id.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.collect_wifi:
					wifiChecked = isChecked;
					break;
				case R.id.collect_ble:
					bleChecked = isChecked;
					break;
				case R.id.collect_sensor:
					sensorChecked = isChecked;
					break;
				default:
					break;
				}
			}
		};
		wifiCheckBox.setOnCheckedChangeListener(listener);
		bleCheckBox.setOnCheckedChangeListener(listener);
		sensorCheckBox.setOnCheckedChangeListener(listener);

		// The controls end up enabled either way, since restoreSyncState enables them itself when
		// a saved sync is still valid.
		if (!restoreSyncState()) {
			setControlsEnabled(true);
		}

		// Long presses pass a null view, which skips the connected-Wi-Fi warning.
		findViewById(R.id.tag_and_scan).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						tagAndScan(null);
						return true;
					}
				});

		findViewById(R.id.only_scan).setOnLongClickListener(
				new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						onlyScan(null);
						return true;
					}
				});
	}
	
	/**
	 * loadTimeDiff returns {master flag, sync time, offset}; a value of 1 at index 0 means master.
	 */
	private boolean restoreSyncState() {
		long[] sync = DataRecorder.loadTimeDiff(this);
		syncTimestamp = sync[1];
		
		// Six hours is 21,600,000 ms. A sync seven hours old gives 25,200,000 and is rejected, as
		// is a stored time of zero or less; timeSynced then stays false.
		long now = System.currentTimeMillis();
		
		// a stored sync is valid for six hours
		if (syncTimestamp <= 0 || (now - syncTimestamp) > 6 * 3600 * 1000) {
			return false;
		}
		
		timeSynced = true;
		setControlsEnabled(true);
		
		
		masterDevice = sync[0] == 1;
		timeDiff = sync[2];
		// A master device loses plain scanning, and any other device loses tagged scanning.
		View btn = findViewById(masterDevice ? R.id.only_scan : R.id.tag_and_scan);
		btn.setEnabled(false);
		
		return true;
	}

	/**
	 * The name must be non-blank first, then WIFI or BLE must be chosen; sensors alone do not
	 * count. Only the first failure is shown.
	 */
	private boolean validateInput() {
		String err = null;
		if (buildingNameInput.getText().toString().trim().equals("")) {
			err = "商场名称不能为空";
		} else if (!wifiChecked && !bleChecked) {
			err = "请选择WIFI和BLE中至少一种";
		} else {
			return true;
		}

		Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Accepts only ASCII letters and digits, so "Mall2" passes and "Mall 2" fails. A valid name
	 * goes into the main field and startUpload runs again.
	 */
	private void promptBuildingName() {
		final EditText input = new EditText(this);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("输入商场名称")
				.setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String val = input.getText().toString();
						if (val.trim().equals("")) {
							Toast.makeText(getBaseContext(), "输入不能为空",
									Toast.LENGTH_LONG).show();
						} else if (!val.matches("^[A-Za-z0-9]+$")) {
							Toast.makeText(getBaseContext(), "请输入数字或字母",
									Toast.LENGTH_LONG).show();
						} else {
							buildingNameInput.setText(val);
							startUpload();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.show();
	}

	/**
	 * start upload activity if there is data collected under current building
	 */
	private boolean startUpload() {
		String bldg = buildingNameInput.getText().toString().trim();
		if (bldg.equals("")) {
			Toast.makeText(this, "商场名称不能为空", Toast.LENGTH_LONG).show();
			promptBuildingName();
			return false;
		}

		// Data lives in IndoorMap/<name> under external storage; a missing folder also clears the
		// name field.
		File dir = new File(Environment.getExternalStorageDirectory(),
				"IndoorMap/" + bldg);
		if (!dir.isDirectory()) {
			Toast.makeText(this, "商场数据为空", Toast.LENGTH_LONG).show();
			buildingNameInput.setText("");
			return false;
		}

		// Only non-empty .txt files count. A null result from listFiles is treated as no data.
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".txt") && pathname.length() > 0;
			}
		});

		if (files == null || files.length == 0) {
			Toast.makeText(this, "商场数据为空", Toast.LENGTH_LONG).show();
			return false;
		}

		// Passes only the folder's absolute path as "path".
		Intent intent = new Intent(this, UploadDataActivity.class);
		intent.putExtra("path", dir.getAbsolutePath());
		startActivity(intent);

		return true;
	}

	/**
	 * Prefills the email saved by the last submit under "upload_email". setCancelable(false)
	 * blocks dismissal by back or outside taps.
	 */
	private void showSubmitDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_bldg_email, null);
		final EditText emailInput = view.findViewById(R.id.email_input);
		emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		String email = SettingStore.getInstance(this)
				.getString("upload_email");
		if (!TextUtils.isEmpty(email)) {
			emailInput.setText(email);
		}

		final EditText bldgInput = view.findViewById(R.id.bldg_input);

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setView(view)
				.setTitle("信息完善")
				.setPositiveButton(R.string.text_ensure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Returning early on empty input still closes the dialog, because
								// AlertDialog buttons dismiss it on click.
								String bldgName = bldgInput.getText().toString();
								String email = emailInput.getText().toString();
								if (TextUtils.isEmpty(bldgName)
										|| TextUtils.isEmpty(email)) {
									Toast.makeText(getBaseContext(),
											"输入不能为空", Toast.LENGTH_LONG).show();
									return;
								}

								// Both fields are non-empty at this point, so each extra
								// DataSubmitActivity checks ("bldg", "guid", "phone", "mkname")
								// arrives non-empty.
								SettingStore.getInstance(getApplicationContext())
										.putString("upload_email", email);

								Intent intent = new Intent(MainActivity.this,
										DataSubmitActivity.class);
								intent.putExtra("bldg", bldgName);
								intent.putExtra("email", email);
								// The typed name is this entry's only building id, and the email
								// stands for the account in the upload.
								intent.putExtra("guid", bldgName);
								intent.putExtra("phone", email);
								intent.putExtra("mkname", bldgName);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.show();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code that syncTime uses.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				setControlsEnabled(true);
				Toast.makeText(this, "时间同步完成", Toast.LENGTH_LONG).show();
				// A missing "time" extra falls back to now, so the sync counts as fresh.
				syncTimestamp = data.getLongExtra("time",
						System.currentTimeMillis());
				timeDiff = data.getLongExtra("diff", 0);
				masterDevice = data.getBooleanExtra("master", false);

				timeSynced = true;
				
				// Saved so that restoreSyncState can bring it back on a later launch within six
				// hours.
				DataRecorder.saveTimeDiff(this, syncTimestamp, timeDiff, masterDevice);
				
				// Only a non-master loses a button here; a master keeps both until the next
				// restore.
				if (!masterDevice) {
					findViewById(R.id.tag_and_scan).setEnabled(false);
				}
				
			} else {
				Toast.makeText(this, "时间同步失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		PermissionHelper.requestMissingPermissions(this);

		bindViews();

		// "skip_time_check" makes this device a master with zero offset, saved like a real sync;
		// the building name may be prefilled from "building".
		if (getIntent() != null && getIntent().getBooleanExtra("skip_time_check", false)) {
			timeSynced = true;
			timeDiff = 0;
			masterDevice = true;
			DataRecorder.saveTimeDiff(this, System.currentTimeMillis(), 0, true);
			setControlsEnabled(true);
			
			String bldg = getIntent().getStringExtra("building");
			if (bldg != null) {
				buildingNameInput.setText(bldg);
			}
		}

		// Starts the once-a-second clock ticker.
		handler.post(timeTicker);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticker from reposting after the activity is gone.
		handler.removeCallbacks(timeTicker);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The upload item reports handled only when UploadDataActivity was actually started.
		if (id == R.id.action_upload) {
			return startUpload();
		} else if (id == R.id.action_submit) {
			showSubmitDialog();
			return true;
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Queries the device id and model once the permission prompt has answered.
		DeviceUtils.getDeviceId(this);
		DeviceUtils.getDeviceModel(this);
	}

	public void onlyScan(View v) {
		if (!validateInput()) {
			return;
		}

		// warn when wifi connected
		if (v != null && WifiHotspotManager.getInstance(this).isWifiConnected()) {
			showScanWarning(2);
			return;
		}

		// Uses the same extra keys that DataCollectService.onBind reads, including the "diff"
		// offset. SINGLE_TOP reuses an OnlyScanActivity already on top of the stack.
		Intent intent = new Intent(this, OnlyScanActivity.class);
		intent.putExtra("building", buildingNameInput.getText().toString());
		intent.putExtra("wifi", wifiChecked);
		intent.putExtra("ble", bleChecked);
		intent.putExtra("sensor", sensorChecked);
		intent.putExtra("diff", timeDiff);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void syncTime(View v) {
		Intent intent = new Intent(this, SyncTimeActivity.class);
		// The result is handled in onActivityResult under code 100.
		startActivityForResult(intent, 100);
	}

	public void tagAndScan(View v) {
		if (!validateInput()) {
			return;
		}

		// warn when wifi connected
		if (v != null && WifiHotspotManager.getInstance(this).isWifiConnected()) {
			showScanWarning(1);
			return;
		}

		// Unlike onlyScan, no "diff" offset is passed here.
		Intent intent = new Intent(this, PointsTagAndScanActivity.class);
		intent.putExtra("building", buildingNameInput.getText().toString());
		intent.putExtra("wifi", wifiChecked);
		intent.putExtra("ble", bleChecked);
		intent.putExtra("sensor", sensorChecked);
		startActivity(intent);
	}

}
