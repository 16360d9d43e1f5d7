/*
 * Runs the WIFI, BLE and sensor collectors for one building while a client is bound, writes their
 * output through DataRecorder and rebroadcasts each scan batch as text. The work starts in onBind,
 * which reads the options from the binding intent, sets the global ScanRecord time offset, opens
 * the building's writers, starts the chosen collectors and broadcasts its process id.
 * onStartCommand only promotes the service to the foreground. onDestroy stops the same collectors,
 * chosen by the same flags, then closes the writers.
 */
package com.baidu.wifiblecollector;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.baidu.wifiblecollector.model.GpsSample;
import com.baidu.wifiblecollector.model.IbeaconSignal;
import com.baidu.wifiblecollector.model.ScanRecord;
import com.baidu.wifiblecollector.model.WifiSignal;
import com.baidu.wifiblecollector.collector.BleScanner;
import com.baidu.wifiblecollector.collector.GpsCollector;
import com.baidu.wifiblecollector.collector.ScanDataListener;
import com.baidu.wifiblecollector.collector.SensorCollector;
import com.baidu.wifiblecollector.collector.WifiCollector;
import com.baidu.wifiblecollector.net.DataRecorder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataCollectService extends Service {

	/**
	 * Formats each batch's time to the second for the broadcast text.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private String buildingName = null;
	private boolean wifiEnabled = true;
	private boolean bleEnabled = false;
	private boolean sensorEnabled = false;

	/**
	 * Millisecond offset taken from the binding intent's "diff" extra and handed to both
	 * ScanRecord.timeOffset and the sensor collector.
	 */
	private long diffTime = 0;

	/**
	 * One listener is registered with both the WIFI and BLE collectors. Batches labelled "wf" or
	 * "ble", in any case, are written to file; any other label is only broadcast, with an empty
	 * type.
	 */
	private ScanDataListener dataListener = new ScanDataListener() {
		@Override
		public void onScanBatch(ScanRecord result) {
			String msg = formatRecord(result);
			String type = "";
			if (result.label.equalsIgnoreCase("wf")) {
				type = "wifi";
				DataRecorder.writeWifiBleRecord(result);
			} else if (result.label.equalsIgnoreCase("ble")) {
				type = "ble";
				DataRecorder.writeWifiBleRecord(result);
			}

			broadcastData(type, msg);
		}
	};

	/**
	 * The first line holds the batch time, followed by each signal's toString with no separator
	 * added here; a null batch gives "".
	 */
	private String formatRecord(ScanRecord result) {
		if (result == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(1024);
		sb.append(dateFormat.format(new Date(result.getTime()))).append("\n");
		for (WifiSignal wifi : result.signals) {
			sb.append(wifi.toString());
		}
		return sb.toString();
	}

	/**
	 * Each collector starts only if its flag is set, and listeners are added before start is
	 * called.
	 */
	private void startCollectors() {
		if (wifiEnabled) {
			WifiCollector.getInstance(this).addListener(dataListener);
			WifiCollector.getInstance(this).start();
			WifiCollector.getInstance(this).startRepeatScan();
		}
		if (bleEnabled) {
			BleScanner.getInstance(this)
					.addScanDataListener(dataListener);
			BleScanner.getInstance(this).setListener(new BleScanner.BeaconListener() {

				@Override
				public void onBeaconFound(IbeaconSignal beacon) {
					DataRecorder.writeRawBtRecord(beacon);
				}
			});
			BleScanner.getInstance(this).start();
		}
		if (sensorEnabled) {
			// The offset is set before the sensor collector starts.
			SensorCollector.getInstance(this).setTimeOffset(diffTime);
			SensorCollector.getInstance(this).start();
			// Only non-null fixes are written.
			GpsCollector.getInstance(this).start(new GpsCollector.FixListener() {
				
				@Override
				public void onFix(GpsSample sample) {
					if (sample != null) {
						DataRecorder.writeSensorRecord(sample);
					}
				}
			});
		}
		
	}

	/**
	 * Every message goes out on one fixed action; type is "wifi", "ble", "" or "pid", and data is
	 * the formatted batch or the process id.
	 */
	private void broadcastData(String type, String scan) {
		Intent intent = new Intent("com.baidu.location.WIFI_BLE_DATA_BROADCAST");
		intent.putExtra("type", type);
		intent.putExtra("data", scan);
		sendBroadcast(intent);
	}

	private void stopCollectors() {
		// Clears the global offset that onBind set.
		ScanRecord.timeOffset = 0L;
		if (wifiEnabled) {
			WifiCollector.getInstance(this).removeListener(dataListener);
			WifiCollector.getInstance(this).stop();
			WifiCollector.getInstance(this).stopRepeatScan();
		}
		if (bleEnabled) {
			BleScanner.getInstance(this).removeScanDataListener(
					dataListener);
			BleScanner.getInstance(this).stop();
		}
		if (sensorEnabled) {
			SensorCollector.getInstance(this).stop();
			GpsCollector.getInstance(this).stop();
		}

		// close file writers
		DataRecorder.closeWriters();
	}

	/**
	 * Tapping the notification reopens OnlyScanActivity; lights are the only default turned on.
	 */
	private Notification buildNotification() {
		Notification.Builder builder = new Notification.Builder(
				getApplicationContext());
		Intent intent = new Intent(this, OnlyScanActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		builder.setContentIntent(pendingIntent)
				.setLargeIcon(
						BitmapFactory.decodeResource(this.getResources(),
								R.drawable.ic_launcher))
				.setContentTitle("正在进行数据采集")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText("正在采集WIFI/BLE数据，请勿退出")
				.setWhen(System.currentTimeMillis());

		Notification notification = builder.build();
		notification.defaults = Notification.DEFAULT_LIGHTS;
		return notification;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// When an extra is absent, WIFI defaults to on, BLE and sensors to off, and the offset to
		// zero.
		buildingName = intent.getStringExtra("building");
		wifiEnabled = intent.getBooleanExtra("wifi", true);
		bleEnabled = intent.getBooleanExtra("ble", false);
		sensorEnabled = intent.getBooleanExtra("sensor", false);
		diffTime = intent.getLongExtra("diff", 0);
		
		ScanRecord.timeOffset = diffTime;

		// Writers are opened before any collector starts, because the listeners write as soon as
		// batches arrive.
		DataRecorder.openWriters(this, buildingName);

		startCollectors();

		// Announces this process id on the same broadcast action, with type "pid".
		broadcastData("pid", "" + android.os.Process.myPid());

		// Returning null gives clients no binder; binding only serves to start collection.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		stopCollectors();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps collection in the foreground under notification id 111. START_REDELIVER_INTENT has
		// the system redeliver the last intent if the process is killed.
		startForeground(111, buildNotification());
		return START_REDELIVER_INTENT;
	}
}
