/*
 * Runs one indoor survey session: the user sets a start point on the map, starts the session, then
 * long-presses the map at each checkpoint they reach while Wi-Fi, BLE and sensor collectors run in
 * the background. Scan records arrive through wifiScanListener and are buffered per segment.
 * arriveCheckPoint closes a segment: it measures walking speed, labels and writes the buffered
 * records through DataRecorder, appends the new checkpoint and saves the track segments for the
 * current building and floor. startTime is the shared session flag: zero means idle, and a
 * positive value is the start of the current segment. The floor list, undo and stop handlers all
 * read and reset these fields.
 */
package com.baidu.wifiblecollector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapBaseIndoorMapInfo;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.wifiblecollector.model.GpsSample;
import com.baidu.wifiblecollector.model.IbeaconSignal;
import com.baidu.wifiblecollector.model.ScanRecord;
import com.baidu.wifiblecollector.model.TrackSegment;
import com.baidu.wifiblecollector.collector.BleScanner;
import com.baidu.wifiblecollector.collector.GpsCollector;
import com.baidu.wifiblecollector.collector.ScanDataListener;
import com.baidu.wifiblecollector.collector.SensorCollector;
import com.baidu.wifiblecollector.collector.WifiCollector;
import com.baidu.wifiblecollector.net.DataRecorder;
import com.baidu.wifiblecollector.net.DeviceUtils;
import com.baidu.wifiblecollector.net.Floors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself for map clicks, long clicks and touches. Button handlers such as
 * evaluateControl, setStartPoint, undoSet, clearMap and drawPath take a View, so layout click
 * attributes can call them.
 */
public class PointsTagAndScanActivity extends Activity implements BaiduMap.OnMapClickListener, BaiduMap.OnMapLongClickListener, BaiduMap.OnMapTouchListener {

	// 采集中退到后台时提醒用
	private Vibrator vibrator;

	/**
	 * Holds the building map currently entered. It is null outdoors, and in that case a floor
	 * change in the list does not switch the map floor.
	 */
	private MapBaseIndoorMapInfo indoorMapInfo;

	/**
	 * Floor picker. It is disabled while a session runs, so currentFloor cannot change in the
	 * middle of a track.
	 */
	private ListView floorList;

	/**
	 * Replaced rather than updated whenever the set of floors changes; indexOfFloor reads
	 * whichever instance is current.
	 */
	private FloorListAdapter floorAdapter;
	private LocationClient locationClient;
	/**
	 * Cleared after the first fix, so only that fix recenters the map.
	 */
	private boolean firstLocation = true;

	public LocationReceiver locationReceiver = new LocationReceiver();

	// 记录起点路径以及上一路径
	private List<CheckPoint> checkPoints = new ArrayList<CheckPoint>();
	/**
	 * Segments already saved for this building and floor, loaded when a session starts. They are
	 * handed back to DataRecorder.savePaths together with the newly built segments.
	 */
	private List<TrackSegment> pathSegments = new ArrayList<TrackSegment>();

	// 在长按时锁定坐标
	private LatLng lastPoint = null;

	// 根据按键判断是否正在设置起点
	private boolean settingStartPoint = false;

	/**
	 * Time of the last accepted long press. It drives the 500 ms debounce in arriveCheckPoint.
	 */
	private long lastTapTime = 0;

	// 地图上楼层
	private String currentFloor = "F1";

	// 记录时间
	private long startTime = 0;
	/**
	 * Set when a checkpoint is reached and reset to zero once the segment is saved. Between
	 * checkpoints it stays zero.
	 */
	private long endTime = 0;

	// 行走超速次数
	private int overspeedCount = 0;

	// 保存wifi、ble数据
	private List<ScanRecord> wifiRecords = new ArrayList<ScanRecord>();
	private List<ScanRecord> bleRecords = new ArrayList<ScanRecord>();

	private TextView speedText;// 显示速度
	private TextView timeText;// 显示采集时间

	// 当前建筑
	private String buildingId = null;

	/**
	 * These three flags come from the launching intent. They decide which collectors start in
	 * startScanners and which stop in onDestroy.
	 */
	private boolean wifiEnabled = true;
	private boolean bleEnabled = false;
	private boolean sensorEnabled = false;

	// 保持CPU常亮
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * onDestroy sets baiduMap to null but leaves this field set, so location callbacks that check
	 * mapView still run afterwards.
	 */
	private MapView mapView = null;

	private BaiduMap baiduMap = null;
	/**
	 * Created at (0, 0) and moved to each new checkpoint. Every baiduMap.clear() removes it, so
	 * each clear is followed by re-adding it from startMarkerOptions.
	 */
	private Marker startMarker = null;
	private MarkerOptions startMarkerOptions = null;
	/**
	 * ID of the building whose floors the list shows. Null forces the next indoor callback to
	 * rebuild the list.
	 */
	private String lastIndoorMapId = null;
	/**
	 * Created on the UI thread, so timerTask and its reposts run there and may touch views.
	 */
	private Handler handler = new Handler();
	// 计时开始到现在得秒数
	private Runnable timerTask = new Runnable() {
		// The elapsed time is truncated to whole seconds: a session started 4.5 s ago shows 4s.
		// The task reposts itself every second until onDestroy removes it.
		@Override
		public void run() {
			if (startTime > 0) {
				long t = (int) ((System.currentTimeMillis() - startTime) / 1000.0);
				timeText.setText("已行走\n" + t + "s");
			} else
				timeText.setText("");
			// now for the next tick
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Case-insensitive search over the current adapter. It returns -1 when the floor is absent,
	 * and then no row matches selectedIndex, so none is highlighted.
	 */
	private int indexOfFloor(String floor) {
		int n = this.floorAdapter.getCount();
		for (int i = 0; i < n; i++) {
			if (((String) this.floorAdapter.getItem(i)).equalsIgnoreCase(floor))
				return i;
		}
		return -1;
	}

	/**
	 * Overwrites the floor and coordinates of every record stamped inside the current segment. The
	 * last and current points are not used. The result is a new list that holds the same record
	 * objects, so the caller's list is modified as well.
	 */
	private synchronized List<ScanRecord> markUnknownRecords(
			LatLng last, LatLng current, List<ScanRecord> records){
        List<ScanRecord> old = new ArrayList<ScanRecord>(records);
        // Both bounds must still describe the segment being closed, so this is called before
        // arriveCheckPoint moves startTime forward.
        long deltaTime = this.endTime - this.startTime;
        for(ScanRecord record : old){
            long offset = record.getTime()- this.startTime;
            // Skips records stamped before startTime and records whose offset exceeds the segment
            // length. With start 10000 and end 15000, a record at 12000 gives 0.4 and is marked;
            // one at 16000 gives 1.2 and is skipped; one at 9000 has a negative offset and is
            // skipped.
            if(offset < 0 || ((double) offset / deltaTime) > 1)
                continue;
            // 本段时间内采集的记录，位置标为未知
            record.floor = "ukn";
            record.latitude = -1;
            record.longitude = -1;
        }
        return old;
    }

	// 构建路径数据
	private List<TrackSegment> buildSegments(String currentFloor,
			List<CheckPoint> checkPoints) {
		// n checkpoints give n-1 segments, each joining consecutive points with their times, and
		// all are tagged with the one given floor. Fewer than two points give an empty list.
		List<TrackSegment> segments = new ArrayList<TrackSegment>();
		for (int i = 1; i < checkPoints.size(); ++i) {
			CheckPoint last = checkPoints.get(i - 1);
			CheckPoint current = checkPoints.get(i);
			segments.add(new TrackSegment(currentFloor, last.position, // 起点
					current.position, // 终点
					last.time, // 起点时间
					current.time)); // 终点时间
		}
		return segments;
	}

	/**
	 * Must run before startScanners and startLocation, because the listeners and location
	 * callbacks use the views and map set here.
	 */
	private void initMap(){
		this.floorList = findViewById(R.id.list);
		this.mapView = findViewById(R.id.mapview);
		MapStatus.Builder builder = new MapStatus.Builder();

		// A flat view, together with the disabled overlook gesture below, keeps taps and long
		// presses mapping directly to ground coordinates.
		builder.overlook(0);

		this.baiduMap = this.mapView.getMap();

		this.baiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(builder.build()));
		this.baiduMap.setOnMapClickListener(this);
		this.baiduMap.setMyLocationEnabled(true);
		this.baiduMap.setIndoorEnable(true);
		this.baiduMap.setOnMapLongClickListener(this);

		this.baiduMap
		.setOnPolylineClickListener(new BaiduMap.OnPolylineClickListener() {
			@Override
			public boolean onPolylineClick(Polyline polyline) {
				return false;
			}
		});
		this.baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);

		this.baiduMap
		.setOnBaseIndoorMapListener(new BaiduMap.OnBaseIndoorMapListener() {
			@Override
			public void onBaseIndoorMapMode(boolean goIn,
					MapBaseIndoorMapInfo indoorMapInfo) {
				// The floor list is rebuilt only when the building entered differs from the one
				// whose floors it shows. Otherwise the current adapter is kept. A running session
				// keeps its floor.
				if (goIn && (indoorMapInfo != null)) {
					PointsTagAndScanActivity.this.indoorMapInfo = indoorMapInfo;
					// The IDs are compared ignoring case, so re-entering the same building keeps
					// the existing list and its selection.
					if ((PointsTagAndScanActivity.this.lastIndoorMapId == null)
							|| !PointsTagAndScanActivity.this.lastIndoorMapId
							.equalsIgnoreCase(indoorMapInfo
									.getID())) {
						PointsTagAndScanActivity.this.lastIndoorMapId = indoorMapInfo
								.getID();
						// Only an idle activity takes the building's current floor. During a
						// session currentFloor stays as it was.
						if (PointsTagAndScanActivity.this.startTime == 0)
							PointsTagAndScanActivity.this.currentFloor = indoorMapInfo
									.getCurFloor();
						PointsTagAndScanActivity.this.floorAdapter = new FloorListAdapter(
								PointsTagAndScanActivity.this
								.getApplicationContext(),
								indoorMapInfo.getFloors());
						PointsTagAndScanActivity.this.floorList
						.setAdapter(PointsTagAndScanActivity.this.floorAdapter);
						// If currentFloor is not one of this building's floors, the index is -1
						// and nothing is highlighted.
						int selIdx = indexOfFloor(currentFloor);
						PointsTagAndScanActivity.this.floorAdapter
						.setSelectedIndex(selIdx);
						PointsTagAndScanActivity.this.floorAdapter
						.notifyDataSetInvalidated();
					}
					PointsTagAndScanActivity.this.floorList
					.setVisibility(View.VISIBLE);
				} else {
					// Leaving shows the generic floors, so the building must be rebuilt on return.
					PointsTagAndScanActivity.this.lastIndoorMapId = null;
					PointsTagAndScanActivity.this.indoorMapInfo = null;
					PointsTagAndScanActivity.this.resetFloorList();
				}
			}
		});
		// 标记起点
		PointsTagAndScanActivity.this.startMarkerOptions = new MarkerOptions();
		// The marker is created once here. clearMap and undoSet re-add it from these options after
		// clearing the map.
		PointsTagAndScanActivity.this.startMarkerOptions
		.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka));
		PointsTagAndScanActivity.this.startMarkerOptions
		.position(new LatLng(0, 0));
		PointsTagAndScanActivity.this.startMarker = (Marker) this.baiduMap
				.addOverlay(PointsTagAndScanActivity.this.startMarkerOptions);
		this.floorList
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Position 0 is always the "out" entry that FloorListAdapter prepends.
				String floor = (String) PointsTagAndScanActivity.this.floorAdapter
						.getItem(position);
				PointsTagAndScanActivity.this.currentFloor = floor;

				String cur;
				// "out" is not a floor of the building, so the map shows F1 while currentFloor
				// keeps "out" for saving.
				if (PointsTagAndScanActivity.this.currentFloor
						.equalsIgnoreCase("out"))
					cur = "F1";
				else
					cur = floor;
				// The map floor is switched only inside a building. Outdoors, only currentFloor
				// and the highlight change.
				if (PointsTagAndScanActivity.this.indoorMapInfo != null) {
					String bid = PointsTagAndScanActivity.this.indoorMapInfo
							.getID();
					PointsTagAndScanActivity.this.baiduMap
					.switchBaseIndoorMapFloor(
							cur, bid);
				}
				PointsTagAndScanActivity.this.floorAdapter
				.setSelectedIndex(position);
				PointsTagAndScanActivity.this.floorAdapter
				.notifyDataSetInvalidated();
			}
		});
		speedText = findViewById(R.id.speed_text);
		timeText = findViewById(R.id.time_text);
	}

	// 速度提醒
	private void showSpeedWarning(final boolean resurvey,boolean tooFast) {
		// Three messages are possible: too fast, too fast with a request to resurvey, or too slow.
		// Only the resurvey variant clears data when confirmed.
		String warning;
		if (tooFast) {
			if (!resurvey)
				warning = "连续多段路径行走速度太快！" + "\n请走慢一些";
			else
				warning = "连续多段路径行走速度太快！" + "\n请走慢一些,并重新采集该区域";
		} else
			warning = "行走速度太慢，请重采该区域";
		new AlertDialog.Builder(this)
		.setMessage(warning)
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the buffered records, checkpoints and session times, then the map. After
				// this, startTime is 0 and a new start point is required.
				if (resurvey) {
					clearRecords();
					clearMap(null);
				}
			}
		}).create().show();
	}

	// 楼层数据重置
	private void resetFloorList() {
		// Used when leaving indoor mode, so the list falls back to the generic floor set and stays
		// visible.
		this.floorList.setVisibility(View.VISIBLE);
		this.floorAdapter = new FloorListAdapter(
				getApplicationContext(), Arrays.asList(Floors.floors));
		this.floorList.setAdapter(this.floorAdapter);
		// A running session keeps its floor, so its segments are saved under it.
		if (this.startTime == 0)
			currentFloor = "F1";
		// With the defaults, "F1" is found at index 1, after the prepended "out".
		int selIdx = indexOfFloor(currentFloor);
		this.floorAdapter.setSelectedIndex(selIdx);
		this.floorAdapter.notifyDataSetInvalidated();
	}

	// 设备未开启提醒
	private void showDeviceError(String name) {
		// Confirming the dialog finishes the activity, because a session cannot run without the
		// chosen device.
		String msg = name + "设备没有打开，请检查并打开后再试!";
		new AlertDialog.Builder(PointsTagAndScanActivity.this)
		.setMessage(msg)
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PointsTagAndScanActivity.this.finish();
			}
		}).create().show();
	}

	// 保持CPU常亮
	private void acquireWakeLock() {
		// Does nothing if a lock is already held. A partial lock keeps the CPU running; the window
		// flag set in onCreate keeps the screen on.
		if (this.wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "wifiCollector");
			if (this.wakeLock != null) {
				this.wakeLock.acquire();
			}
		}
	}

	// 释放CPU
	private void releaseWakeLock() {
		// Nulling the field lets a later acquireWakeLock create a new lock.
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

	// 定位
	private void startLocation() {
		this.locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		// The fixes only center the map and show the user's position; checkpoints come from long
		// presses, not from these fixes.
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setProdName("WifiBleCollector");
		option.setOpenGps(true);
		// bd09ll coordinates match the LatLng values that map taps produce, so the location dot
		// and checkpoints share one frame.
		option.setCoorType("bd09ll");
		// A fix is requested every 1000 ms.
		option.setScanSpan(1000);
		this.locationClient.setLocOption(option);
		this.locationClient.registerLocationListener(this.locationReceiver);
		this.locationClient.startIndoorMode();
		this.locationClient.start();
	}

	// 开启设备
	private void startScanners() {
		// The writers are opened before any collector starts. An early return below still leaves
		// them open, and onDestroy closes them.
		DataRecorder.openWriters(this, this.buildingId);
		if (this.wifiEnabled) {
			if (!DeviceUtils.isWifiEnabled(this)) {
				showDeviceError("WIFI");
				// Returning here also skips BLE and sensor setup. The activity then waits for the
				// dialog, which finishes it.
				return;
			} else {
				WifiCollector.getInstance(this).addListener(
						this.wifiScanListener);
				WifiCollector.getInstance(this).start();
				WifiCollector.getInstance(this).startRepeatScan();
			}
		}
		if (this.bleEnabled) {
			if (!DeviceUtils.isBluetoothEnabled(this)) {
				showDeviceError("BLE(蓝牙)");
				return;
			} else {
				// BLE batches go to the same listener as Wi-Fi, which routes each record by its
				// label. Each raw beacon is also written as soon as it is found.
				BleScanner.getInstance(this).addScanDataListener(this.wifiScanListener);
	            BleScanner.getInstance(this).setListener(new BleScanner.BeaconListener() {

	                @Override
	                public void onBeaconFound(IbeaconSignal signal) {
	                	DataRecorder.writeRawBtRecord(signal);
	                }
	            });
				BleScanner.getInstance(this).start();
			}
		}
		if (this.sensorEnabled) {
			// Sensor samples use a zero time offset, matching ScanRecord.timeOffset set in
			// onCreate.
			SensorCollector.getInstance(this).setTimeOffset(0);
			SensorCollector.getInstance(this).start();
			GpsCollector.getInstance(this).start(
					new GpsCollector.FixListener() {
						@Override
						public void onFix(GpsSample gpsSample) {
							if (gpsSample != null)
								DataRecorder.writeSensorRecord(gpsSample);
						}
					});
		}
	}

	// 画采集路径
	private void drawCheckPoints() {
		// Redraws checkpoints from the list after a map clear, using the same circle, index label,
		// red line and length label styling as onMapClick and onMapLongClick. Time labels are not
		// redrawn.
		if (checkPoints.size() < 1)
			return;
		LatLng position = checkPoints.get(0).position;
		CircleOptions circleOptions = new CircleOptions()
		.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
		.center(position).fillColor(0x00000000);
		this.baiduMap.addOverlay(circleOptions);

		TextOptions txtOpts = new TextOptions().position(position).text("0")
				.fontSize(50).fontColor(0xFF000000)
				.align(2, 8);
		this.baiduMap.addOverlay(txtOpts);
		if (checkPoints.size() < 2)
			return;
		for (int i = 1; i < checkPoints.size(); i++) {
			LatLng c = checkPoints.get(i).position;
			LatLng l = checkPoints.get(i - 1).position;

			circleOptions = new CircleOptions()
			.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
			.center(c).fillColor(0x00000000);
			this.baiduMap.addOverlay(circleOptions);

			txtOpts = new TextOptions().position(c).text(i + "").fontSize(50)
					.fontColor(0xFF000000)
					.align(2, 8);
			this.baiduMap.addOverlay(txtOpts);
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(l);
			points.add(c);
			PolylineOptions olOptions = new PolylineOptions()
			.width(6).color(0xaaFF0000).points(points);
			this.baiduMap.addOverlay(olOptions);

			// The length label sits 1e-5 degrees above the segment midpoint; arriveCheckPoint
			// places the time label below it.
			LatLng mid = new LatLng((l.latitude + c.latitude) / 2 + 1e-5,
					(l.longitude + c.longitude) / 2);
			double distance = DistanceUtil.getDistance(l, c);
			TextOptions lenOptions = new TextOptions().position(mid)
					.text(String.format("%.2fm", distance))
					.fontColor(0xFF000000).fontSize(40);
			this.baiduMap.addOverlay(lenOptions);
		}
	}
	// 数据清理
	private void clearRecords() {

		// Resets everything a session accumulates. startTime of 0 marks the activity as idle, and
		// a null lastPoint means no start point is set.
		this.wifiRecords.clear();
		this.bleRecords.clear();
		this.checkPoints.clear();
		this.pathSegments.clear();
		this.startTime = 0;
		this.endTime = 0;
		this.lastPoint = null;
	}
	// 退出
	private void confirmExit() {
		new AlertDialog.Builder(PointsTagAndScanActivity.this)
		.setMessage("确定要退出采集？")
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				PointsTagAndScanActivity.this.finish();
			}
		})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
			}
		}).create().show();
	}

	/**
	 * Returns true only when a session is running, a start point exists, start-point setting is
	 * off and the press is not within 500 ms of the last accepted one. On true, the checkpoint is
	 * already appended, so callers must read lastPoint before updating it.
	 */
	public boolean arriveCheckPoint(LatLng currentPoint) {
		boolean result = true;
		long now = System.currentTimeMillis();
		// A rejected fast press does not update lastTapTime, so only accepted presses restart the
		// 500 ms window.
		if (now - PointsTagAndScanActivity.this.lastTapTime < 500) {
			result = false;
			Toast.makeText(PointsTagAndScanActivity.this, "操作太快!",
					Toast.LENGTH_SHORT).show();
		} else {
			PointsTagAndScanActivity.this.lastTapTime = now;

			if (PointsTagAndScanActivity.this.settingStartPoint
					|| (PointsTagAndScanActivity.this.lastPoint == null)) {
				result = false;
			} else if (PointsTagAndScanActivity.this.startTime > 0) {
				// lastPoint is still the previous checkpoint here; onMapLongClick moves it to the
				// new point only after this returns.
				LatLng prevPoint = lastPoint;
				PointsTagAndScanActivity.this.startMarker
				.setPosition(currentPoint);
				PointsTagAndScanActivity.this.baiduMap.hideInfoWindow();
				PointsTagAndScanActivity.this.endTime = System
						.currentTimeMillis();
				// Offset 1e-5 degrees below the midpoint, opposite the length label, so the two
				// labels do not overlap.
				double midLat = (prevPoint.latitude + currentPoint.latitude)
						/ 2 -1e-5;
				double midLon = (prevPoint.longitude + currentPoint.longitude)
						/ 2;
				LatLng mid = new LatLng(midLat, midLon);
				// The segment time in seconds. startTime is the previous checkpoint's time, not
				// the session start, after the first segment.
				double deltaTime = (double) (PointsTagAndScanActivity.this.endTime - PointsTagAndScanActivity.this.startTime) / 1000;
				double distance = DistanceUtil
						.getDistance(prevPoint, currentPoint);
				TextOptions timeOptions = new TextOptions().position(mid)
						.text(String.format("%.2fs", deltaTime))
						.fontColor(0xFF000000).fontSize(40);
				PointsTagAndScanActivity.this.baiduMap.addOverlay(timeOptions);
				// Example: 12 m in 5 s gives 2.4 m/s, labelled normal. 20 m in 5 s gives 4 m/s,
				// which counts as too fast. 1.5 m in 5 s gives 0.3, labelled slow.
				double speed = distance / deltaTime;
				String speedDesc;
				if (speed > 3.0) {
					Toast.makeText(PointsTagAndScanActivity.this, String
							.format("行走速度太快(%.2fm/s)，请走慢一些！！!",
									speed),
									Toast.LENGTH_LONG).show();
					speedDesc = "太快！";
					overspeedCount++;

					// The counter is reset only by a normal-speed segment or by clearMap, so every
					// too-fast segment from the third onward shows the dialog again.
					if(overspeedCount>=3){
						showSpeedWarning(false, true);
					}

				} else {
					speedDesc = speed < 0.4 ? "较慢" : "正常";
					overspeedCount=0;
				}
				// 显示行走速度
				speedText.setText(String.format("速度：%.2fm/s    %s",
						speed,speedDesc));
				// Records buffered since the previous checkpoint are labelled and written, then
				// dropped, so each batch is written once per segment.
				if (wifiRecords.size() > 0) {
					// 标注本路段内采集的记录
					List<ScanRecord> labeledWifiRecords = markUnknownRecords(
							prevPoint, currentPoint, wifiRecords);
					DataRecorder.writeWifiBleRecords(labeledWifiRecords);
					wifiRecords.clear();
				}
				if (bleRecords.size() > 0) {
					List<ScanRecord> labeledBleRecords = markUnknownRecords(
							prevPoint, currentPoint, bleRecords);
					DataRecorder.writeWifiBleRecords(labeledBleRecords);
					bleRecords.clear();
				}
				// Appended before buildSegments, so the segment ending at this point is included
				// in what is saved.
				PointsTagAndScanActivity.this.checkPoints
				.add(new CheckPoint(currentPoint,
						PointsTagAndScanActivity.this.endTime));
				// Every call rebuilds the segments from all checkpoints and passes them along with
				// the segments that were loaded when the session started.
				DataRecorder.savePaths(PointsTagAndScanActivity.this.buildingId,
						currentFloor, PointsTagAndScanActivity.this.pathSegments,
						buildSegments(currentFloor,
								PointsTagAndScanActivity.this.checkPoints));
				// The next segment is timed from this checkpoint, and endTime returns to zero
				// until the next press.
				PointsTagAndScanActivity.this.startTime = PointsTagAndScanActivity.this.endTime;
				PointsTagAndScanActivity.this.endTime = 0;
			} else {
				result = false;
				Toast.makeText(getBaseContext(), "请首先启动任务",
						Toast.LENGTH_LONG).show();
			}
		}
		return result;
	}

	public void clearMap(View v) {
		// Clearing the map removes every overlay, including the start marker, and also empties the
		// checkpoint list.
		this.baiduMap.clear();
		this.checkPoints.clear();
		overspeedCount=0;

		if (PointsTagAndScanActivity.this.startMarkerOptions != null) {
			PointsTagAndScanActivity.this.startMarker = (Marker) this.baiduMap
					.addOverlay(PointsTagAndScanActivity.this.startMarkerOptions);
		}
	}

	/**
	 * Draws only the stored segments for the current building and floor, on top of whatever is
	 * already shown. The view argument is not used.
	 */
	public void drawPath(View view) {
		List<TrackSegment> segs = DataRecorder.loadPaths(this.buildingId, this.currentFloor);
		if (segs.size() < 1) {
			Toast.makeText(getBaseContext(), "未找到相应楼层的数据", Toast.LENGTH_LONG)
			.show();
			return;
		}
		for (TrackSegment seg : segs) {
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(seg.from);
			points.add(seg.to);
			PolylineOptions olOptions = new PolylineOptions()
			.width(6).color(0xaaFF0000).points(points);
			this.baiduMap.addOverlay(olOptions);
		}
	}

	// 开始按钮
	public void evaluateControl(View view) {
		String startText = getResources().getString(R.string.text_start);
		String stopText = getResources().getString(R.string.text_stop);
		Button button = (Button) view;
		String buttonLabel = button.getText().toString();
		// Java evaluates && before ||, so stopping is always allowed, while starting needs a
		// finished start point with setting mode off.
		if ((!settingStartPoint) && (lastPoint != null) || (!buttonLabel.equals(startText))) {
			if (buttonLabel.equalsIgnoreCase(startText)) {
				wifiRecords.clear();
				bleRecords.clear();
				Toast.makeText(getApplicationContext(),
						"测试开始，请保持匀速行走", Toast.LENGTH_SHORT)
				.show();
				this.startTime = System.currentTimeMillis();
				// The start point added by onMapClick has time 0 until this moment, and it becomes
				// the first segment's start time.
				checkPoints.get(0).time = this.startTime;
				button.setText(stopText);
				// Loaded once per session, so segments saved earlier on this floor are kept when
				// new ones are saved.
				pathSegments = DataRecorder.loadPaths(buildingId, currentFloor);
				findViewById(R.id.clear).setEnabled(false);
				findViewById(R.id.start_point_set).setEnabled(false);
				findViewById(R.id.undo_set_btn).setVisibility(View.VISIBLE);
				this.floorList.setEnabled(false);
				startMarker.setPosition(lastPoint);
				speedText.setVisibility(View.VISIBLE);
				timeText.setVisibility(View.VISIBLE);
				this.speedText.setText("速度：N/A    正常");
			} else {
				// Records still buffered for an unfinished segment are not written here. Only
				// checkpoints already reached have been saved.
				this.endTime = System.currentTimeMillis();
				Toast.makeText(getApplicationContext(),
						"已停止，正在保存数据", Toast.LENGTH_SHORT)
				.show();

				button.setText(startText);
				// Clears the overlays and checkpoints. With lastPoint set to null below, a new
				// start point must be set before the next start.
				clearMap(null);
				findViewById(R.id.clear).setEnabled(true);
				findViewById(R.id.start_point_set).setEnabled(true);
				this.floorList.setEnabled(true);
				this.startTime = 0;
				this.endTime = 0;
				lastPoint = null;
				speedText.setVisibility(View.GONE);
				findViewById(R.id.undo_set_btn).setVisibility(View.GONE);
				timeText.setVisibility(View.GONE);
			}
		} else {
			Toast.makeText(getBaseContext(), "尚未完成起点设置", Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * The button label is the only session state checked here: while it reads the stop text,
	 * exiting is refused.
	 */
	@Override
	public void onBackPressed() {
		if (getResources().getString(R.string.text_stop)
				.equals(((Button) findViewById(R.id.evaluate_control))
						.getText().toString()))
			Toast.makeText(PointsTagAndScanActivity.this, "正在采集，请先停止采集，再退出",
					Toast.LENGTH_LONG).show();
		else
			confirmExit();
	}
	// 按类型收集扫描到的wifi、ble数据
	private ScanDataListener wifiScanListener = new ScanDataListener() {
		@Override
		public void onScanBatch(ScanRecord record) {
			// Routes by label, ignoring case. Records with any other label are dropped.
			if (record.label.equalsIgnoreCase("wf"))
				wifiRecords.add(record);
			else if (record.label.equalsIgnoreCase("ble"))
				bleRecords.add(record);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_points_tag_and_scan);
		// A null building extra is passed on as-is to DataRecorder calls.
		this.buildingId = getIntent().getStringExtra("building");
		this.wifiEnabled = getIntent().getBooleanExtra("wifi", true);
		this.bleEnabled = getIntent().getBooleanExtra("ble", false);
		this.sensorEnabled = getIntent().getBooleanExtra("sensor", false);

		// Sets a shared static offset to zero before any collector starts producing records.
		ScanRecord.timeOffset = 0;

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		initMap();

		// Scanners start before location and the wake lock. An early return inside it does not
		// stop the steps that follow.
		startScanners();
		startLocation();
		acquireWakeLock();
		handler.post(timerTask);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops only the collectors that startScanners was allowed to start, using the same flags.
		if (this.wifiEnabled) {
			WifiCollector.getInstance(this).stop();
			WifiCollector.getInstance(this).stopRepeatScan();
		}
		if (this.bleEnabled)
			BleScanner.getInstance(this).stop();
		if (this.sensorEnabled) {
			SensorCollector.getInstance(this).stop();
			GpsCollector.getInstance(this).stop();
		}
		// Closes the writers that startScanners opened.
		DataRecorder.closeWriters();
		this.baiduMap.setMyLocationEnabled(false);
		this.mapView.onDestroy();
		this.locationClient.stopIndoorMode();
		this.locationClient.stop();
		this.baiduMap = null;
		releaseWakeLock();
		handler.removeCallbacks(timerTask);
	}

	@Override
	public void onMapClick(LatLng point) {
		this.baiduMap.hideInfoWindow();
		// While setting the start point, each tap discards all previous checkpoints and records,
		// so only the last tap counts.
		if (this.settingStartPoint) {
			clearMap(null);
			clearRecords();
			this.lastPoint = point;
			// clearMap and clearRecords have just emptied the list, so this order is always 0.
			int order = checkPoints.size();
			// Time 0 is a placeholder; evaluateControl writes the real start time.
			checkPoints.add(new CheckPoint(point, 0));
			CircleOptions circleOptions = new CircleOptions()
			.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
			.center(point).fillColor(0x00000000);
			this.baiduMap.addOverlay(circleOptions);

			TextOptions txtOpts = new TextOptions().position(point)
					.text("" + order).fontSize(50)
					.fontColor(0xFF000000)
					.align(2, 8);
			this.baiduMap.addOverlay(txtOpts);
		} else
			Toast.makeText(getBaseContext(), "长按地图进行位置标注",
					Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onMapLongClick(LatLng center) {
		this.baiduMap.hideInfoWindow();
		if (!this.settingStartPoint) {
			// arriveCheckPoint has already appended the new checkpoint and saved the paths when it
			// returns true.
			if (!arriveCheckPoint(center))
				return;
			LatLng prevPoint = lastPoint;

			List<LatLng> points = new ArrayList<LatLng>();
			points.add(prevPoint);
			points.add(center);
			PolylineOptions olOptions = new PolylineOptions()
			.width(6).color(0xaaFF0000).points(points);
			this.baiduMap.addOverlay(olOptions);
			CircleOptions circleOptions = new CircleOptions()
			.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
			.center(center).fillColor(0x00000000);
			this.baiduMap.addOverlay(circleOptions);

			// The new point is already in the list, so its label index is the size minus one.
			int order = this.checkPoints.size() - 1;
			TextOptions txtOpts = new TextOptions().position(center)
					.text("" + order).fontSize(50).fontColor(0xFF000000)
					.align(2, 8);
			this.baiduMap.addOverlay(txtOpts);

			LatLng mid = new LatLng((prevPoint.latitude + center.latitude)
					/ 2 + 1e-5, (prevPoint.longitude + center.longitude) / 2);
			double distance = DistanceUtil
					.getDistance(prevPoint, center);
			TextOptions lenOptions = new TextOptions().position(mid)
					.text(String.format("%.2fm", distance))
					.fontColor(0xFF000000).fontSize(40);
			this.baiduMap.addOverlay(lenOptions);
			// Updated last, because arriveCheckPoint and the drawing above need the previous
			// point.
			this.lastPoint = center;
		}

	}

	/**
	 * Returning false leaves POI taps to the default handling.
	 */
	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.mapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mapView.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A running session keeps collecting in the background. The 1 s vibration and toast warn
		// the user.
		if (this.startTime > 0) {
			vibrator.vibrate(1000);
			Toast.makeText(getBaseContext(), "采集过程中请勿退出到后台！！", Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * Registered through the touch listener interface, but it takes no action.
	 */
	@Override
	public void onTouch(MotionEvent event) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	// 设置起点按钮事件
	public void setStartPoint(View view) {
		String startPointText = getResources()
				.getString(R.string.text_start_point);
		String finishText = getResources()
				.getString(R.string.text_finish_setting);
		Button button = (Button) view;
		// The same button toggles setting mode by its label. While setting, the start/stop button
		// is disabled, so a session cannot start from a half-set point.
		if (button.getText().toString().equalsIgnoreCase(startPointText)) {
			Toast.makeText(getApplicationContext(), "请点击图区设置起点",
					Toast.LENGTH_SHORT).show();
			button.setText(finishText);
			this.settingStartPoint = true;
			findViewById(R.id.evaluate_control).setEnabled(false);
		} else {
			Toast.makeText(getApplicationContext(), "完成起点设置,请启动评估",
					Toast.LENGTH_SHORT).show();
			button.setText(startPointText);
			this.settingStartPoint = false;
			findViewById(R.id.evaluate_control).setEnabled(true);
		}
	}

	// 路径撤销
	public void undoSet(View view) {
		// The start point cannot be undone: at least one checkpoint must remain, as the code below
		// reads the new last element.
		if (checkPoints.size() <= 1) {
			Toast.makeText(getBaseContext(), "如需改变起点，请先停止，再重新设置起点",
					Toast.LENGTH_LONG).show();
			return;
		}

		// Clearing the map removes the start marker, so it is added again before the redraw.
		baiduMap.clear();
		if (startMarkerOptions != null) {
			startMarker = (Marker) baiduMap.addOverlay(startMarkerOptions);
		}

		checkPoints.remove(checkPoints.size() - 1);
		drawCheckPoints();
		startMarker.setPosition(checkPoints.get(checkPoints.size() - 1).position);
		lastPoint = checkPoints.get(checkPoints.size() - 1).position;
		// The next segment is timed from the remaining last checkpoint.
		startTime=checkPoints.get(checkPoints.size() - 1).time;
		// The saved segments are rewritten without the removed one.
		DataRecorder.savePaths(buildingId, currentFloor, pathSegments, buildSegments(currentFloor,this.checkPoints));
		Toast.makeText(getBaseContext(), "路径已撤销，请重新选择起点开始采集",
				Toast.LENGTH_LONG).show();
		// The undo button is visible only during a session, while this button shows the stop
		// label, so this call runs the stop branch and ends the session.
		evaluateControl(findViewById(R.id.evaluate_control));
		drawPath(null);
	}

	// 楼层列表
	public class FloorListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> floors;
		/**
		 * Starts at 0, which is the "out" row, until setSelectedIndex is called.
		 */
		private int selectedIndex;

		public FloorListAdapter(Context context, List<String> floorList) {
			this.inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// A null floor list yields an adapter holding only "out".
			if (floorList == null)
				floorList = new ArrayList<String>();
			this.floors = new ArrayList<String>();
			// "out" always comes first, so building floors start at index 1.
			this.floors.add("out");
			this.floors.addAll(floorList);
		}

		public void setSelectedIndex(int index) {
			this.selectedIndex = index;
		}

		@Override
		public int getCount() {
			return this.floors.size();
		}

		@Override
		public Object getItem(int position) {
			return this.floors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when none is offered, and its label is
			// cached in the tag.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.indoor_floor_list_row,
						null);
				holder = new ViewHolder();
				holder.label = convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView
						.getTag();
			}
			String floor = this.floors.get(position);
			if (floor != null) {
				holder.label.setText(floor);
			}
			// The highlight is recomputed on every bind, so a recycled row cannot keep a stale
			// selection.
			holder.label.setSelected(this.selectedIndex == position);
			return convertView;
		}

		private class ViewHolder {
			private TextView label;
		}
	}

	public class LocationReceiver implements BDLocationListener {
		public LocationReceiver() {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes are ignored when the location is null or when mapView is null.
			if ((location == null) || (PointsTagAndScanActivity.this.mapView == null)) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(location.getRadius()).direction(100.0F)
			.latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			PointsTagAndScanActivity.this.baiduMap.setMyLocationData(locData);
			// Only the first fix animates the map, to zoom 18 on the user. Later fixes just move
			// the location dot.
			if (PointsTagAndScanActivity.this.firstLocation) {
				PointsTagAndScanActivity.this.firstLocation = false;
				MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(),
								location.getLongitude()), 18.0F);
				PointsTagAndScanActivity.this.baiduMap.animateMapStatus(msu);
			}
		}
	}
	/**
	 * A position with the time it was reached. The start point's time is 0 until the session
	 * starts.
	 */
	private class CheckPoint {
		public LatLng position;
		public long time;

		public CheckPoint(LatLng p, long t) {
			this.position = p;
			this.time = t;
		}
	}
}
