/*
 * An Android screen for walking-survey data collection on an indoor map. The user picks a floor,
 * taps check points (optionally snapped to a road net downloaded from the server), starts
 * collection, and presses an arrival button at each check point. WiFi and BLE scan batches arrive
 * through gatherListener into per-type buffers. Each arrival turns the elapsed interval into a
 * TrackSegment and flushes those buffers to DataRecorder. The shared state is checkPoints,
 * fromIndex/toIndex and startTime/endTime; a non-zero startTime means collection is running, and
 * route editing is refused then. onCreate must validate its intent extras before it starts the
 * map, collectors, location updates and wake lock that onDestroy later tears down.
 */
package com.baidu.wifiblecollector;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Builder;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnLayoutInflatedListener;
import com.app.hubert.guide.model.GuidePage;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapBaseIndoorMapInfo;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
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
import com.baidu.wifiblecollector.net.ScreenUtils;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;
import com.baidu.wifiblecollector.net.ToastUtils;
import com.baidu.wifiblecollector.url.HttpClient;
import com.baidu.wifiblecollector.url.NetworkUtils;
import com.baidu.wifiblecollector.url.ServerUrls;
import com.baidu.wifiblecollector.result.MessageEvent;
import com.baidu.wifiblecollector.result.StartGatherResult;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TagAndScanActivity extends Activity implements
		BaiduMap.OnMapClickListener, BaiduMap.OnMapLongClickListener, BaiduMap.OnMapTouchListener {

	private boolean locationReady = true;
	private LocationClient locationClient;
	public LocationReceiver locationListener;
	private MyLocationData myLocationData;

	/**
	 * Ordered route the user walks; the point at index i is labelled i on the map, and consecutive
	 * points form the segments timed by arriveCheckPoint.
	 */
	private List<LatLng> checkPoints;
	/**
	 * Unique endpoints of road-net links, filled only when loadRoadNet runs with show true;
	 * nearestCheckPoint snaps taps to these.
	 */
	private List<LatLng> roadNetPoints;
	/**
	 * True while the travel-point button is in its finish state; only then do map taps add check
	 * points, and start and arrival are refused.
	 */
	private boolean settingTravelPoints;

	/**
	 * Timestamp of the last accepted arrival press, used to drop presses less than 100 ms apart.
	 */
	private long lastClickTime = 0;
	/**
	 * The segment being walked runs from checkPoints[fromIndex] to checkPoints[toIndex]; toIndex
	 * equal to checkPoints.size() means the last point has been reached.
	 */
	private int fromIndex = 0;
	private int toIndex = 1;
	private String floor = "F1";
	private ListView floorList;
	private TextView speedText;
	private Vibrator vibrator;

	/**
	 * startTime is the start of the current segment in epoch milliseconds and 0 when not
	 * collecting; arriveCheckPoint sets it to endTime after each segment so segments are back to
	 * back.
	 */
	private long startTime = 0, endTime = 0;
	/**
	 * slowCount counts too-fast segments over the whole run, fastCount only consecutive ones; both
	 * are zeroed by clearMap.
	 */
	private int slowCount = 0, fastCount = 0;

	/**
	 * Scan batches received since the last arrival press; they are flushed and cleared per
	 * segment.
	 */
	private List<ScanRecord> wifiRecords;
	private List<ScanRecord> bleRecords;

	/**
	 * Both come from the launching intent; onCreate finishes the screen when either is null or
	 * empty.
	 */
	private String buildingId = null,token;
	private Double longitude, latitude;
	private boolean wifiEnabled = true;
	private boolean bleEnabled = false;
	private boolean sensorEnabled = false;

	/**
	 * Overlay stacks let drawings be removed newest-first; addCheckPoint, redrawPoints and undoSet
	 * keep overlays, checkCircles and segmentLines in step, one label and circle per point and one
	 * line per segment.
	 */
	private Stack<Polyline> routeLines;
	private Stack<Polyline> pathLines;
	private Stack<Circle> circles;
	private Stack<Circle> checkCircles;
	private Stack<Overlay> overlays;
	private Stack<Polyline> segmentLines;
	private Button travelPointButton;
	/**
	 * Total road-net length per floor name, the denominator of the coverage ratio shown by
	 * drawPath.
	 */
	private Map<String, Double> lengthByFloor;
	private PowerManager.WakeLock wakeLock = null;

	private FloorAdapter floorAdapter;
	private MapView mapView = null;
	private BaiduMap baiduMap = null;
	private MapBaseIndoorMapInfo indoorMapInfo = null;
	private Marker marker = null;
	private MarkerOptions markerOptions = null;
	/**
	 * Compared with each indoor map's id so the floor list is rebuilt only when the building
	 * changes.
	 */
	private String lastBuildingId = null;

	/**
	 * Allocates every collection up front; the rest of the class uses them without null checks.
	 */
	public TagAndScanActivity() {
		locationListener = new LocationReceiver();
		checkPoints = new ArrayList<LatLng>();
		roadNetPoints = new ArrayList<LatLng>();
		settingTravelPoints = false;

		wifiRecords = new ArrayList<ScanRecord>();
		bleRecords = new ArrayList<ScanRecord>();

		routeLines = new Stack<Polyline>();
		pathLines = new Stack<Polyline>();
		circles = new Stack<Circle>();
		checkCircles = new Stack<Circle>();
		overlays = new Stack<Overlay>();
		segmentLines = new Stack<Polyline>();
		lengthByFloor = new HashMap<String, Double>();
	}

	private Handler handler = new Handler();
	// Periodically warns when the walker takes too long for the current segment.
	private Runnable speedChecker = new Runnable() {
		@Override
		public void run() {
			long curTime = System.currentTimeMillis();
			// Runs only while collecting; because the repost is inside this branch, resetting
			// startTime to 0 ends the loop on its next run.
			if (startTime > 0) {
				// Returning here also stops rescheduling once the route is finished or has fewer
				// than two points.
				if (checkPoints.size() < 2
						|| (toIndex >= checkPoints.size())) {
					return;
				}
				long duration = (curTime - startTime) / 1000;
				double len = DistanceUtil.getDistance(
						checkPoints.get(fromIndex), checkPoints.get(toIndex));
				double slow = 0.7;
				// Warns when the average pace so far is under 0.7 m/s: for a 7 m segment, 11 s
				// gives 7.7 > 7 and warns, while 10 s gives exactly 7.0 and does not.
				if (duration * slow > len) {
					showToast("行走速度太慢，是否未点击到达途经点按钮？");
				}

				double forget = 1.0;
				if (duration * forget > len) {
					Log.d("tag", "notmal "+duration*forget);
				}

				// Re-checks every 2 seconds; evaluateControl posts the first run on start and
				// removes the callback on stop.
				handler.postDelayed(this, 2000);
			}
		}
	};

	/**
	 * Case-insensitive linear search over the adapter's floor names; returns -1 when absent, which
	 * setSelectedIndex accepts and then highlights no row.
	 */
	private int indexOfFloor(String floor) {
		int count = floorAdapter.getCount();
		int idx = -1;
		for (int i = 0; i < count; ++i) {
			if (((String) floorAdapter.getItem(i)).equalsIgnoreCase(floor)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Map taps only hide the info window unless route setting is on; once collection has started
	 * (startTime non-zero) the route is frozen.
	 */
	private void addCheckPoint(LatLng point) {
		baiduMap.hideInfoWindow();

		if (this.startTime != 0) {
			return;
		}
		if (this.settingTravelPoints) {
			LatLng currentPoint = nearestCheckPoint(point);

			// The label is the size before adding, so the first point is labelled 0 and labels
			// match list indices.
			int id = checkPoints.size();
			this.checkPoints.add(currentPoint);
			CircleOptions options = new CircleOptions()
					.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
					.center(currentPoint).fillColor(Color.TRANSPARENT);
			Circle circle = (Circle) baiduMap.addOverlay(options);
			// Circle and label are pushed together so undoSet can pop them as a pair.
			this.checkCircles.push(circle);

			OverlayOptions textOptions = new TextOptions().position(currentPoint)
					.text(id + "").fontSize(50).fontColor(0xFF000000)
					.align(2, 8);
			Overlay txt = baiduMap.addOverlay(textOptions);
			this.overlays.push(txt);

			// Each point after the first adds a red line from the previous point, pushed on
			// segmentLines, plus a distance label.
			if (checkPoints.size() >= 2) {
				LatLng lastPoint = checkPoints.get(checkPoints.size() - 2);
				List<LatLng> points = new ArrayList<LatLng>();
				points.add(lastPoint);
				points.add(currentPoint);
				OverlayOptions olOptions = new PolylineOptions().width(6)
						.color(0xAAFF0000).points(points);
				Polyline polyLine = (Polyline) this.baiduMap
						.addOverlay(olOptions);
				this.segmentLines.push(polyLine);

				// The length label sits 0.00001 degrees north of the midpoint, while
				// arriveCheckPoint puts the time label the same amount south, so both stay
				// readable.
				LatLng mid = new LatLng(
						(lastPoint.latitude + currentPoint.latitude) / 2 + 0.00001,
						(lastPoint.longitude + currentPoint.longitude) / 2);
				double dist = DistanceUtil.getDistance(lastPoint, currentPoint);
				OverlayOptions lenOptions = new TextOptions()
						.position(mid)
						.text(String.format("%.2fm", dist))
						.fontColor(0xFF000000)
						.fontSize(40);
				this.baiduMap.addOverlay(lenOptions);
			}
		}
	}

	// Snaps a tapped point to the closest loaded road-net node.
	private LatLng nearestCheckPoint(LatLng point) {
		LatLng ret = point;
		// Distance is planar in raw degrees, which never reaches 999, so any node beats the start
		// value; with no road net loaded the tapped point is returned unchanged.
		double dist = 999;
		for (int i = 0; i < roadNetPoints.size(); ++i) {
			LatLng cur = roadNetPoints.get(i);
			double d = Math.sqrt((cur.latitude - point.latitude)
					* (cur.latitude - point.latitude)
					+ (cur.longitude - point.longitude)
					* (cur.longitude - point.longitude));
			if (d < dist) {
				dist = d;
				ret = cur;
			}
		}
		return ret;
	}

	/**
	 * Backs the side floor list; the selected row is shown through the label's selected state
	 * rather than through the list's own selection.
	 */
	public class FloorAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> floors;
		private int selectedIndex;

		public FloorAdapter(Context context, List<String> objects) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null list becomes empty, and the items are copied so the adapter keeps its own
			// list.
			List<String> items = (objects == null) ? new ArrayList<String>()
					: objects;
			floors = new ArrayList<String>();
			floors.addAll(items);
		}

		@Override
		public int getCount() {
			return floors.size();
		}

		@Override
		public Object getItem(int position) {
			return floors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Takes effect only on the next getView pass, so callers follow it with
		 * notifyDataSetInvalidated.
		 */
		public void setSelectedIndex(int position) {
			selectedIndex = position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder tag so each row is inflated and looked
			// up only once.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.indoor_floor_list_row, null);
				holder = new ViewHolder();
				holder.label = convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String floor = floors.get(position);
			if (floor != null) {
				holder.label.setText(floor);
			}
			holder.label.setSelected(selectedIndex == position);
			return convertView;
		}

		private class ViewHolder {
			private TextView label;
		}
	}

	/**
	 * Shows a modal error whose OK button finishes the screen; startSensors returns right after
	 * calling it, so later sources are never started.
	 */
	private void showDeviceError(String device) {
		String msg = device + "设备没有打开，请检查并打开后再试!";
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						finish();
					}
				}).create();
		dialog.show();
	}

	private void showGuide() {
		float screenWidth = ScreenUtils.getScreenWidth(this);
		float screenHeight = ScreenUtils.getScreenHeight(this);
		// Highlights the left ninth of the screen between one third and 1/1.6 of its height; on a
		// 1080x1920 screen that is the rectangle from (0, 640) to (120, 1200).
		RectF highLightRect = new RectF(0F, screenHeight / 3F,
				screenWidth / 9F, screenHeight / 1.6F);
		GuidePage firstPage = GuidePage.newInstance()
				.addHighLight(floorList).addHighLight(highLightRect)
				.setLayoutRes(R.layout.view_guide_one, new int[0]);
		travelPointButton = findViewById(R.id.travel_point_set);
		GuidePage secondPage = GuidePage.newInstance()
				.addHighLight(travelPointButton).setLayoutRes(R.layout.view_guide_two, new int[0]);
		// Pages three and four change the travel-point button text while shown, so the guide shows
		// both of its states and ends on the set-path text.
		GuidePage thirdPage = GuidePage.newInstance()
				.addHighLight(travelPointButton).setLayoutRes(R.layout.view_guide_two_two, new int[0])
				.setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
					@Override
					public void onLayoutInflated(View view, Controller controller) {
						travelPointButton.setText("完成设置");
					}
				});
		GuidePage fourthPage = GuidePage.newInstance()
				.addHighLight(findViewById(R.id.evaluate_control))
				.setLayoutRes(R.layout.view_guide_three, new int[0])
				.setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
					@Override
					public void onLayoutInflated(View view, Controller controller) {
						travelPointButton.setText("设置路径");
					}
				});
		GuidePage fifthPage = GuidePage.newInstance()
				.addHighLight(findViewById(R.id.next_check_point))
				.setLayoutRes(R.layout.view_guide_four, new int[0]);
		GuidePage sixthPage = GuidePage.newInstance()
				.addHighLight(findViewById(R.id.draw_path))
				.setLayoutRes(R.layout.view_guide_five, new int[0]);
		// The preference defaults to false and is set to false after showing, so the guide appears
		// only when something has stored true beforehand, and at most once after that.
		Boolean isFirstLogin = (Boolean) SharedPrefsUtil.getPreference(this,
				"isFirstLogin", false);
		if (isFirstLogin) {
			Builder guide = NewbieGuide.with(this)
					.setLabel("guide1")
					.alwaysShow(true)
					.addGuidePage(firstPage)
					.addGuidePage(secondPage)
					.addGuidePage(thirdPage)
					.addGuidePage(fourthPage)
					.addGuidePage(fifthPage)
					.addGuidePage(sixthPage);
			guide.show();
			SharedPrefsUtil.putPreference(this, "isFirstLogin", false);
		}
	}

	/**
	 * Must run before showGuide, which highlights floorList, and before startLocation, whose
	 * listener writes into baiduMap.
	 */
	private void initMap() {
		floorList = findViewById(R.id.list);
		mapView = findViewById(R.id.mapview);
		baiduMap = mapView.getMap();
		baiduMap.setBuildingsEnabled(false);
		baiduMap.setOnMapClickListener(this);
		baiduMap.setOnMapLongClickListener(this);
		baiduMap.setMyLocationEnabled(true);

		baiduMap.setIndoorEnable(true);
		baiduMap.setOnBaseIndoorMapListener(new BaiduMap.OnBaseIndoorMapListener() {
			@Override
			public void onBaseIndoorMapMode(boolean inIndoor,
					MapBaseIndoorMapInfo info) {
				// Indoor mode with building info shows the floor list; leaving indoor mode hides
				// it.
				if ((inIndoor) && (info != null)) {
					if ((inIndoor) && (info != null)) {
						indoorMapInfo = info;
						// The floor list is rebuilt only when the building id differs from
						// lastBuildingId; otherwise the existing adapter and selection are kept.
						if ((lastBuildingId == null)
								|| (!lastBuildingId.equalsIgnoreCase(info.getID()))) {
							List<String> floors = info.getFloors();
							// Reverses the list returned by the map info in place before handing
							// it to the adapter, so rows appear in the opposite of the SDK's
							// order.
							Collections.reverse(floors);
							floorAdapter = new FloorAdapter(
									getApplicationContext(), floors);
							floorList.setAdapter(floorAdapter);
							String curFloor = info.getCurFloor();
							// An empty current floor falls back to F1, and the matching row is
							// highlighted.
							if (curFloor.isEmpty()) {
								floor = "F1";
							}else{
								floor = curFloor;
							}
							int idx = indexOfFloor(floor);
							floorAdapter.setSelectedIndex(idx);
							floorAdapter.notifyDataSetInvalidated();
						}
						floorList.setVisibility(View.VISIBLE);
					} else {
						lastBuildingId = indoorMapInfo.getID();
						indoorMapInfo = null;
					}
				} else {
					floorList.setVisibility(View.INVISIBLE);
				}
			}
		});
		// A single flat marker is created at (0, 0) and later moved to check points; markerOptions
		// is kept so clearMap can add it again after baiduMap.clear.
		markerOptions = new MarkerOptions().flat(true);
		markerOptions.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.icon_marka));
		markerOptions.position(new LatLng(0, 0));
		marker = (Marker) baiduMap.addOverlay(markerOptions);
		floorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Road-net and collected-path overlays belong to the old floor, so they are
				// removed before switching.
				while (!routeLines.isEmpty()) {
					routeLines.pop().remove();
				}
				while (!pathLines.isEmpty()) {
					pathLines.pop().remove();
				}

				String newFloor = ((String) floorAdapter.getItem(position));
				// floor keeps the chosen name even when it is out, which later requests send, but
				// the map is switched to F1 in that case.
				floor = newFloor;
				if (floor.equalsIgnoreCase("out")) {
					newFloor = "F1";
				}
				// Without indoor info the floor field still changes but the map and highlight do
				// not.
				if (indoorMapInfo != null) {
					String bid = indoorMapInfo.getID();
					baiduMap.switchBaseIndoorMapFloor(newFloor, bid);
					floorAdapter.setSelectedIndex(position);
					floorAdapter.notifyDataSetInvalidated();
				}
			}
		});

		speedText = findViewById(R.id.speed_text);

		// onCreate has already rejected zero coordinates, so the map opens centred on the building
		// at zoom 19.5.
		LatLng center = new LatLng(latitude, longitude);
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(center).zoom(19.5f);
		baiduMap.animateMapStatus(MapStatusUpdateFactory
				.newMapStatus(builder.build()));
	}

	/**
	 * Posts to the UI thread so it also works from handler callbacks; vibrates 100 ms before each
	 * toast, so vibrator must already be set.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				vibrator.vibrate(100);
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The null check keeps at most one lock held; the partial lock keeps the CPU running with the
	 * screen off, and releaseWakeLock in onDestroy is its only release.
	 */
	private void acquireWakeLock() {
		if (this.wakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			this.wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "wifiCollector");
			if (this.wakeLock != null) {
				this.wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

	/**
	 * Requests a fix every 1000 ms in bd09ll coordinates so fixes line up with the map; the
	 * listener is registered before start so no fix is missed.
	 */
	private void startLocation() {
		this.locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setProdName("WifiBleCollector");
		option.setOpenGps(true); 
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		this.locationClient.setLocOption(option);
		this.locationClient.registerLocationListener(this.locationListener);
		this.locationClient.startIndoorMode();
		this.locationClient.start();
	}
	
	/**
	 * Writers are opened first so that record callbacks from the collectors have somewhere to
	 * write.
	 */
	private void startSensors() {	
		DataRecorder.openWriters(this,this.buildingId);

		// Each enabled source is checked against its device state first; a disabled device shows
		// the fatal dialog and stops startup of the remaining sources.
		if (this.wifiEnabled) {
			if (!DeviceUtils.isWifiEnabled(this)) {
				showDeviceError("WIFI");
				return;
			}
			WifiCollector.getInstance(this).addListener(this.gatherListener);
			WifiCollector.getInstance(this).start();
			WifiCollector.getInstance(this).startRepeatScan();
		}

		if (this.bleEnabled) {
			if (!DeviceUtils.isBluetoothEnabled(this)) {
				showDeviceError("BLE(蓝牙)");
				return;
			}
			// The same gatherListener receives both WiFi and BLE batches; it sorts them by label.
			BleScanner.getInstance(this).addScanDataListener(this.gatherListener);
			BleScanner.getInstance(this).setListener(new BleScanner.BeaconListener() {
				@Override
				public void onBeaconFound(IbeaconSignal ibeaconSig) {
					DataRecorder.writeRawBtRecord(ibeaconSig);
				}
			});
			BleScanner.getInstance(this).start();
		}

		if (this.sensorEnabled) {
			SensorCollector.getInstance(this).setTimeOffset(0);
			// GPS fixes are recorded whether or not the sensor check passed; a failed check shows
			// a dialog that cannot be cancelled and finishes the screen on OK.
			boolean ok = SensorCollector.getInstance(this).start();
			GpsCollector.getInstance(this).start(new GpsCollector.FixListener() {
				@Override
				public void onFix(GpsSample gpsFix) {
					if (gpsFix != null) {
						DataRecorder.writeSensorRecord(gpsFix);
					}
				}
			});
			if (!ok) {
				AlertDialog dlg = new AlertDialog.Builder(this)
						.setMessage(
								"传感器检查不通过！请换一个手机进行采集。\n提示：至少需要加速度、磁力计、陀螺仪、重力传感器")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dlg,
											int whichButton) {
										finish();
									}
								}).setCancelable(false).create();
				dlg.show();
			}else{
				Toast.makeText(this, "传感器检查通过", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Routes each batch by its label, wf or ble, compared case-insensitively; any other label is
	 * dropped.
	 */
	private ScanDataListener gatherListener = new ScanDataListener() {
		@Override
		public void onScanBatch(ScanRecord record) {
			List<ScanRecord> buffer = null;
			if (record.label.equalsIgnoreCase("wf")) {
				buffer = wifiRecords;
			} else if (record.label.equalsIgnoreCase("ble")) {
				buffer = bleRecords;
			} else {
				return;
			}
			buffer.add(record);
		}
	};

	// Copies the records and marks those captured during the current segment as having no known position.
	private synchronized List<ScanRecord> markRecordsInSegment(LatLng from,
			LatLng to, List<ScanRecord> records) {
		// The copy is shallow, so the ScanRecord objects in the caller's buffer are the ones
		// changed.
		List<ScanRecord> newRecords = new ArrayList<ScanRecord>(records);
		long duration = endTime - startTime;
		for (ScanRecord e : newRecords) {
			long cur = e.getTime() - startTime;
			if (cur < 0) {
				continue;
			}
			// alpha is the fraction of the segment elapsed at the record's time; records before
			// startTime or after endTime keep their values. With start 10000, end 20000 and a
			// record at 15000, alpha is 0.5 and the record is marked.
			double alpha = (double) cur / duration;
			if (alpha > 1.0) {
				continue;
			}

			e.floor = "ukn";
			e.latitude = -1.0;
			e.longitude = -1.0;
		}
		return newRecords;
	}

	/**
	 * Sends a mode=record request for the building and reports the outcome asynchronously;
	 * evaluateControl calls it once per start.
	 */
	private void uploadRecord(String token, final String buildingid) {

		StringBuffer requestParam = null;

		try {
			// The token is URL-encoded before going into the query, while the building id is
			// appended as is.
			String securitycode = URLEncoder.encode(token, "utf-8");
			requestParam = new StringBuffer();
			requestParam.append("&mode=");
			requestParam.append("record");
			requestParam.append("&bldg=");
			requestParam.append(buildingid);
			requestParam.append("&securitycode=");
			requestParam.append(securitycode);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String requestUrl = ServerUrls.indoorNaviUrl + requestParam.toString();
		// Callbacks arrive off the UI thread, so any UI work is posted through runOnUiThread.
		HttpClient.getInstance().request(requestUrl, new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (response == null) {
					return;
				}
				// Empty or unparsable bodies end the callback silently, without a toast.
				String responseString = response.body().string();
				if (responseString == null||responseString.isEmpty()) {
					return;
				}
				Gson gson = new Gson();
				StartGatherResult parsed;
				try {
					parsed = gson.fromJson(responseString,
							StartGatherResult.class);
				} catch (Exception e) {
					e.printStackTrace();
					parsed = null;
				}

				if (parsed == null) {
					return;
				}
				final StartGatherResult result = parsed;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Status 0 posts a MessageEvent built from the buildingId field; any other
						// status is shown as its bare number.
						if (result.getStatus() == 0) {
							EventBus.getDefault().post(
									new MessageEvent(buildingId, 1));
						} else {
							ToastUtils.showToast(TagAndScanActivity.this,
									result.getStatus() + "");
						}
					}
				});
			}
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.showToast(TagAndScanActivity.this,"请求异常");
					}
				});
			}
		});
	}

	/**
	 * Runs on the worker threads of fetchRoadNet and showRoadNet. Previous road-net lines, nodes
	 * and circles are cleared first, so each call replaces the last result.
	 */
	private void loadRoadNet(boolean show) {
		HttpURLConnection con = null;
		try {
			while(!routeLines.isEmpty()){
				routeLines.pop().remove();
			}
			while(!roadNetPoints.isEmpty()){
				roadNetPoints.clear();
			}
			while(!circles.isEmpty()){
				circles.pop().remove();
			}

			// Locale.US keeps a dot as the decimal separator; x is the longitude and y the
			// latitude.
			String url = String
					.format(Locale.US, ServerUrls.indoorNaviUrl + "x=%f&y=%f&floor=%s&mode=roadnet",
							longitude, latitude,floor);
			con = (HttpURLConnection) (new URL(url))
					.openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);

			// A non-200 reply returns without touching lengthByFloor, so drawPath then shows no
			// coverage.
			if (con.getResponseCode() != 200) {
				return;
			}

			BufferedInputStream in = new BufferedInputStream(con.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder strBuf = new StringBuilder();
			String line;
			// Lines are joined with a carriage return, which the JSON tokenizer treats as
			// whitespace.
			while ((line = reader.readLine()) != null) {
				strBuf.append(line);
				strBuf.append('\r');
			}
			reader.close();

			JSONTokener tokener = new JSONTokener(strBuf.toString());
			JSONObject jsonRoot = new JSONObject(tokener);
			JSONArray linksarray = jsonRoot.getJSONArray("links");
			List<LatLng> pt = new ArrayList<LatLng>();
			double len = 0.0;
			// Each link carries start and end coordinates as strings and a numeric length; the
			// length is summed for every link even when show is false.
			for (int i = 0; i < linksarray.length(); i++) {
				JSONObject curobj = linksarray.getJSONObject(i);
				double sx = Double.parseDouble(curobj.getString("sx"));
				double sy = Double.parseDouble(curobj.getString("sy"));
				double ex = Double.parseDouble(curobj.getString("ex"));
				double ey = Double.parseDouble(curobj.getString("ey"));
				len = len + curobj.getDouble("length");

				// With show false only the floor length is computed and nothing is drawn or
				// snapped to.
				if (!show) {
					continue;
				}
				// LatLng takes latitude first, so the y values come first.
				LatLng ps = new LatLng(sy,sx);
				LatLng pe = new LatLng(ey,ex);
				List<LatLng> segment = new ArrayList<LatLng>();
				segment.add(ps);
				segment.add(pe);
				// Shared endpoints are added once, so each node appears once in roadNetPoints.
				if(!roadNetPoints.contains(ps)){
					roadNetPoints.add(ps);	
				}
				if(!roadNetPoints.contains(pe)){
					roadNetPoints.add(pe);
				}
				if(!pt.contains(ps)){
					pt.add(ps);
				}
				if(!pt.contains(pe)){
					pt.add(pe);
				}
				
				OverlayOptions polylineOptions = new PolylineOptions()
						.width(10).color(0xFF000000).points(segment);
				Polyline curline = (Polyline) baiduMap
						.addOverlay(polylineOptions);
				this.routeLines.add(curline);

				
				OverlayOptions circleOptions = new CircleOptions()
						.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
						.center(ps).fillColor(0xFF0000FF);
				Circle circle = (Circle) baiduMap.addOverlay(circleOptions);
				circles.push(circle);
				
				circleOptions = new CircleOptions()
						.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
						.center(pe).fillColor(0xFF0000FF);
				circle = (Circle) baiduMap.addOverlay(circleOptions);
				circles.push(circle);
			}
			// Stored only after every link parsed; any exception skips this line and shows the
			// no-route-data toast.
			lengthByFloor.put(floor, len);
		} catch (Exception e) {
			Log.e("conn", Log.getStackTraceString(e));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),"无此商场的路线信息，请自行标注采集", Toast.LENGTH_LONG).show();
				}
			});
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Network work runs on a new thread, since Android forbids it on the main thread, and join
	 * blocks until it ends because drawPath reads lengthByFloor right after this returns.
	 */
	public void fetchRoadNet() {
		try {
			Thread t = new Thread() {
				@Override
				public void run() {
					loadRoadNet(false);
				}
			};
			t.start();
			t.join();
		} catch (InterruptedException e) {
			Log.e("conn", e.toString());
			Toast.makeText(getApplicationContext(),"无此商场的路线信息，请自行标注采集", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Button handler that loads and draws the road net for the current floor and fills
	 * roadNetPoints for snapping, waiting on the worker thread the same way.
	 */
	public void showRoadNet(View v) {
		try {
			Thread t = new Thread() {
				@Override
				public void run() {
					loadRoadNet(true);
				}
			};
			t.start();
			t.join();
		} catch (InterruptedException e) {
			Log.e("conn", e.toString());
			Toast.makeText(getApplicationContext(),"无此商场的路线信息，请自行标注采集", Toast.LENGTH_LONG).show();
		}
	}

	public void arriveCheckPoint(View view) {
		long currentTime = System.currentTimeMillis();
		// Presses less than 100 ms after the last accepted one are ignored.
		if (currentTime - lastClickTime < 100) {
			Toast.makeText(this, "操作太快!", Toast.LENGTH_SHORT).show();
			return;
		}
		lastClickTime = currentTime;
		if ((settingTravelPoints) || (checkPoints.size() < 2)) {
			Toast.makeText(getBaseContext(), "尚未完成途经点设置",Toast.LENGTH_LONG).show();
			return;
		}
		if (startTime <= 0) {
			Toast.makeText(getBaseContext(), "请首先启动采集",Toast.LENGTH_LONG).show();
			return;
		}
		// Past the last point, the summary toast appears only for real button presses (a non-null
		// view). More too-fast segments than 40% of the point count triggers a resurvey warning;
		// with 6 points the limit is 2.4, so 3 are needed.
		if (toIndex >= checkPoints.size()) {
			if (view != null) {
				Toast.makeText(getBaseContext(), "已到达最后一个途经点, 请停止",Toast.LENGTH_LONG).show();
			}
			if (slowCount > (checkPoints.size())*0.4) {
				showSpeedWarning(true,true);
			}
			return;
		}

		LatLng fromPoint = checkPoints.get(fromIndex);
		LatLng toPoint = checkPoints.get(toIndex);

		// Indices advance before any drawing, so the marker and labels already refer to the next
		// segment.
		fromIndex = toIndex;
		toIndex = toIndex + 1;

		marker.setPosition(toPoint);
		baiduMap.hideInfoWindow();

		endTime = System.currentTimeMillis();
		LatLng mid = new LatLng(
				(fromPoint.latitude + toPoint.latitude) / 2 - 0.00001,
				(fromPoint.longitude + toPoint.longitude) / 2);
		// Duration covers startTime to now in seconds; after the first segment startTime is the
		// previous arrival.
		double duration = (endTime - startTime) / 1000.0;
		double len = DistanceUtil.getDistance(fromPoint, toPoint);
		OverlayOptions timeOptions = new TextOptions()
				.position(mid)
				.text(String.format("%.2fs", duration))
				.fontColor(0xFF000000)
				.fontSize(40);
		this.baiduMap.addOverlay(timeOptions);

		String tip = "正常";
		String suffix = "";
		// 20 m in 2 s gives 10 m/s, which is over 8 and counts as too fast; 20 m in 25 s gives
		// 0.8, which is normal; 20 m in 40 s gives 0.5, which is normal but tagged as slower.
		double speed = len / duration;
		if (speed > 8.0) {
			Toast.makeText(
					this,
					String.format("行走速度太快(%.2fm/s)，请走慢一些！！!", speed),
					Toast.LENGTH_LONG).show();
			tip = "太快！";
			// A too-fast segment raises both counters; three in a row raise a warning without
			// reset, and a normal segment zeroes fastCount.
			slowCount += 1;
			fastCount += 1;
			if (fastCount >= 3) {
				showSpeedWarning(false, true);
			}
		} else if (speed < -1.0) {
			tip = "太慢！";
			showSpeedWarning(true, false);
			suffix = String.format("\n速度：%.2fm/s", speed);
		} else {
			fastCount = 0;
			suffix = String.format("\n速度：%.2fm/s", speed);
			if (speed < 0.7) {
				tip = "较慢";
			}
		}
		String lastTip = "";
		// fromIndex now equals the index just reached, so this is true on arrival at the final
		// point.
		if (fromIndex == (checkPoints.size() - 1)) {
			lastTip = "\n已经到达最后一个途经点，请停止";
		}
		Toast.makeText(getBaseContext(), "到达途经点" + fromIndex + lastTip + suffix,Toast.LENGTH_SHORT).show();
		speedText.setText(String.format("速度：%.2fm/s    %s", speed, tip));

		// Each segment is written with its floor and its exact start and end times, matching the
		// records marked below.
		TrackSegment segment = new TrackSegment(floor, fromPoint, toPoint,
				startTime, endTime);
		DataRecorder.appendPath(buildingId, floor, segment);

		if (wifiRecords.size() > 0) {
			List<ScanRecord> updatedList = markRecordsInSegment(fromPoint,toPoint, wifiRecords);
			DataRecorder.writeWifiBleRecords(updatedList);
			wifiRecords.clear();
		}
		if (bleRecords.size() > 0) {
			List<ScanRecord> updatedList = markRecordsInSegment(fromPoint,toPoint, bleRecords);
			DataRecorder.writeWifiBleRecords(updatedList);
			bleRecords.clear();
		}

		// The next segment starts exactly where this one ended, so no interval is lost between
		// segments.
		startTime = endTime;
		endTime = 0;
	}

	/**
	 * Offered after saving; choosing yes wipes the map and the route so the next section can be
	 * planned.
	 */
	private void askKeepRoute() {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setMessage("是否不显示已暂存的路线？（若需要继续规划下一段路线，请选择“是”以清屏）")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						clearMap(null);
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
					}
				}).create();
		dlg.show();
	}

	/**
	 * Loads the routes saved for the current floor, keyed by name and sorted by key for the
	 * picker.
	 */
	private void loadSavedPoints() {
		final HashMap<String, List<LatLng>> tmpPoints = DataRecorder.loadTmpPaths(this, floor);
		final List<String> keys = new ArrayList<String>(tmpPoints.keySet());
		if(keys.size() == 0){
			Toast.makeText(getBaseContext(), "暂无已保存的途经点",Toast.LENGTH_SHORT).show();
			return;
		}
		Collections.sort(keys);
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, keys);
		ListView listView = new ListView(this);
		listView.setAdapter(mAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);

		final AlertDialog dialog = new AlertDialog.Builder(this).setView(
				listView).create();
		dialog.show();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String k = keys.get(position);
				List<LatLng> updatedPoints = tmpPoints.get(k);
				// A stored route with fewer than two points is refused; otherwise the map is
				// cleared and the route replaces checkPoints before it is redrawn and measured.
				if(updatedPoints.size() < 2){
					Toast.makeText(getBaseContext(), "途经点太少("+updatedPoints.size()+"个)",Toast.LENGTH_SHORT).show();
				}else{
					clearMap(null);
					Log.e("conn", "tests");
					checkPoints.clear();
					checkPoints.addAll(updatedPoints);
					redrawPoints();
					computeRouteLength();
				}
				dialog.dismiss();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				String key = keys.get(position);
				boolean ok = DataRecorder.deleteTmpPath(getBaseContext(), key);
				Toast.makeText(getBaseContext(),
						"删除" + key + ((ok)?"成功":"失败"),
						Toast.LENGTH_LONG).show();
				// Returning false on failure leaves the long press unconsumed.
				return ok;
			}
		});
	}

	/**
	 * The button's mode is taken from its text, compared with the string resources; after any save
	 * attempt it switches to load mode.
	 */
	public void saveLoadPoints(View view) {
		final String SAVE_POINTS = getResources().getString(R.string.text_save_points);
		final String LOAD_POINTS = getResources().getString(R.string.text_load_points);
		Button btn = (Button) view;
		String content = btn.getText().toString();

		if(content.equals(LOAD_POINTS)){
			loadSavedPoints();
		}else if(content.equals(SAVE_POINTS)){
			if(this.checkPoints.size() >= 2){
				DataRecorder.saveTmpPaths(this,floor,checkPoints);
				Toast.makeText(this, "暂存途经点成功\n请清除该段路线后再规划下一段", Toast.LENGTH_SHORT).show();
				askKeepRoute();
			}else{
				Toast.makeText(this, "暂存途经点失败，途经点太少", Toast.LENGTH_SHORT).show();
			}
			btn.setText(LOAD_POINTS);
		}
	}

	/**
	 * Draws the whole route the way addCheckPoint draws it point by point, pushing onto the same
	 * stacks in the same order so undoSet still works after a load.
	 */
	private void redrawPoints() {
		if(checkPoints.size() < 1){
			return;
		}
		LatLng point = checkPoints.get(0);
		int i = 0;
		CircleOptions options = new CircleOptions()
		.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
		.center(point).fillColor(Color.TRANSPARENT);
		checkCircles.push((Circle) baiduMap.addOverlay(options));

		OverlayOptions textOptions = new TextOptions().position(point)
		.text(i + "").fontSize(50).fontColor(0xFF000000)
		.align(2, 8);
		overlays.push(baiduMap.addOverlay(textOptions));

		if(checkPoints.size() < 2){
			return;
		}
		for (i = 1; i < checkPoints.size(); ++i) {
			LatLng currentPoint = checkPoints.get(i);
			LatLng lastPoint = checkPoints.get(i - 1);

			options = new CircleOptions()
					.stroke(new Stroke(3, 0xFF0000FF)).radius(1).zIndex(255)
					.center(currentPoint).fillColor(Color.TRANSPARENT);
			checkCircles.push((Circle) baiduMap.addOverlay(options));

			textOptions = new TextOptions().position(currentPoint)
					.text(i + "").fontSize(50).fontColor(0xFF000000)
					.align(2, 8);
			overlays.push(baiduMap.addOverlay(textOptions));
				
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(lastPoint);
			points.add(currentPoint);
			OverlayOptions olOptions = new PolylineOptions().width(6)
					.color(0xAAFF0000).points(points);
			segmentLines.push((Polyline) baiduMap.addOverlay(olOptions));

			LatLng mid = new LatLng(
					(lastPoint.latitude + currentPoint.latitude) / 2 + 0.00001,
					(lastPoint.longitude + currentPoint.longitude) / 2);
			double dist = DistanceUtil.getDistance(lastPoint, currentPoint);
			OverlayOptions lenOptions = new TextOptions()
					.position(mid)
					.text(String.format("%.2fm", dist))
					.fontColor(0xFF000000)
					.fontSize(40);
			baiduMap.addOverlay(lenOptions);
		}
	}

	/**
	 * Sums segment distances; the toast's time estimate is the length truncated to whole seconds,
	 * so 37.6 m becomes 37 s.
	 */
	private double computeRouteLength(){
		if(checkPoints.size() < 1){
			return 0;
		}
		double dist = 0;
		for (int i = 1; i < checkPoints.size(); ++i) {
			LatLng lastPoint = checkPoints.get(i - 1);
			LatLng currentPoint = checkPoints.get(i);
			double d = DistanceUtil.getDistance(lastPoint, currentPoint);
			dist += d;
		}
		dist = dist / 1.0;
		Toast.makeText(getBaseContext(), String.format("路径全长：%.2fm，预计任务时间：%d秒", dist,(int)dist),Toast.LENGTH_LONG).show();
		return dist;
	}

	/**
	 * baiduMap.clear removes every overlay, including the marker, which is then added again from
	 * markerOptions; the speed counters restart.
	 */
	public void clearMap(View view) {
		baiduMap.clear();
		checkPoints.clear();
		slowCount = 0;
		fastCount = 0;
		if(markerOptions != null){
			marker = (Marker) baiduMap.addOverlay(markerOptions);
		}
	}

	/**
	 * Returns the segment state to its initial values; with startTime 0, speedChecker stops at its
	 * next run.
	 */
	private void resetRecords() {
		wifiRecords.clear();
		bleRecords.clear();

		startTime = 0;
		endTime = 0;
		fromIndex = 0;
		toIndex = 1;
	}

	/**
	 * continuous selects the too-fast messages, otherwise the too-slow one; resurvey makes OK drop
	 * the buffers, the segment state and the drawn route.
	 */
	private void showSpeedWarning(final boolean resurvey,final boolean continuous){
		String msg;
		if((continuous)){
			if(resurvey){
				msg = "连续多段路径行走速度太快！\n请走慢一些,并重新采集该区域";
			}else{
				msg = "连续多段路径行走速度太快！\n请走慢一些";
			}
		}else{
			msg = "行走速度太慢，请重采该区域";
		}
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						if(resurvey){
							resetRecords();
							clearMap(null);
						}
					}
				}).create();
		dlg.show();
	}

	/**
	 * Start or stop is chosen from the button text; start needs a finished route of at least two
	 * points, and both need a network.
	 */
	public void evaluateControl(View view) {
		final String START = getResources().getString(R.string.text_start);
		final String STOP = getResources().getString(R.string.text_stop);
		Button btn = (Button) view;
		String content = btn.getText().toString();
		if (((settingTravelPoints) || (checkPoints.size() < 2))
				&& (content.equals(START))) {
			Toast.makeText(getBaseContext(), "尚未完成途经点设置",Toast.LENGTH_LONG).show();
			return;
		}

		if (!NetworkUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, "请检查您是否链接移动网络", Toast.LENGTH_SHORT).show();
			return;
		}
		if (content.equalsIgnoreCase(START)) {
			wifiRecords.clear();
			bleRecords.clear();
			Toast.makeText(
					getApplicationContext(),
					"测试开始，请保持匀速行走\n途经点总数：" + (checkPoints.size() - 1),
					Toast.LENGTH_SHORT).show();
			this.startTime = System.currentTimeMillis();
			btn.setText(STOP);

			// Clear and travel-point buttons are disabled so the route cannot change during the
			// run.
			findViewById(R.id.clear).setEnabled(false);
			findViewById(R.id.travel_point_set).setEnabled(false);

			uploadRecord(this.token, this.buildingId);
			this.fromIndex = 0;
			this.toIndex = 1;
			// The first speed check runs 2 s after start; indices reset so the first segment is
			// point 0 to point 1.
			handler.postDelayed(speedChecker, 2000);
			
			marker.setPosition(checkPoints.get(0));
			
			speedText.setVisibility(View.VISIBLE);
			speedText.setText("速度：N/A    正常");
		} else {
			this.endTime = System.currentTimeMillis();
			Toast.makeText(getApplicationContext(), "已停止，正在保存数据",Toast.LENGTH_SHORT).show();
			btn.setText(START);
			// Stopping wipes the map and route and zeroes startTime, which also ends the speed
			// checker loop.
			clearMap(null);

			findViewById(R.id.clear).setEnabled(true);
			findViewById(R.id.travel_point_set).setEnabled(true);

			startTime = 0;
			endTime = 0;
			handler.removeCallbacks(speedChecker);

			speedText.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Needs exactly the start and end point; %%7C formats as %7C, the URL encoding of a vertical
	 * bar between longitude and latitude.
	 */
	public void queryTravelTraj(View view){
		if(checkPoints.size() == 1){
			Toast.makeText(getApplicationContext(), "请设置终点",Toast.LENGTH_SHORT).show();
		}else if(checkPoints.size() == 2){
			try {
				String url = String
						.format(Locale.US, ServerUrls.indoorNaviUrl + "start=%f%%7C%f&end=%f%%7C%f&floor=%s",
								checkPoints.get(0).longitude,checkPoints.get(0).
								latitude,checkPoints.get(1).longitude,checkPoints.get(1).latitude,floor);
				HttpURLConnection con = (HttpURLConnection) (new URL(url))
						.openConnection();
				con.setConnectTimeout(3000);
				
				if (con.getResponseCode() != 200) {
					return;
				}
				BufferedInputStream in = new BufferedInputStream(con.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder strBuf = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					strBuf.append(line);
					strBuf.append('\r');
				}
				reader.close();
				
				JSONTokener tokener = new JSONTokener(strBuf.toString());
				JSONObject jsonRoot = new JSONObject(tokener);
				JSONArray linksarray = jsonRoot.getJSONArray("points");
				List<LatLng> pt = new ArrayList<LatLng>();
				// pt grows on every iteration and each pass adds a new polyline over all points so
				// far, so the last polyline covers the whole returned route.
				for (int i = 0; i < linksarray.length(); i++) {
					JSONObject curobj = linksarray.getJSONObject(i);
					double sx = curobj.getDouble("x");
					double sy = curobj.getDouble("y");

					pt.add(new LatLng(sy,sx));
					OverlayOptions polylineOptions = new PolylineOptions()
							.width(10).color(0xFF000000).points(pt);
					baiduMap.addOverlay(polylineOptions);
				}
			} catch (Exception e) {
				Log.e("conn", e.toString());
				Toast.makeText(getApplicationContext(),"服务异常，无法完成路线推荐，请按照起终点设置进行采集", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(getApplicationContext(), "点设置太多，无法完成路径规划，只需要设置起终点",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Entering setting mode disables start and shows undo; leaving it reverses both and reports
	 * the route length.
	 */
	public void setTravelPoint(View view) {
		final String TRAVEL_POINT = getResources().getString(R.string.text_travel_point);
		final String SET_FINISH = getResources().getString(R.string.text_finish_setting);
		Button btn = (Button) view;
		String content = btn.getText().toString();
		if (content.equalsIgnoreCase(TRAVEL_POINT)) {
			Toast.makeText(getApplicationContext(),
					"请点击图区设置途经点（默认第一个点为起点）", Toast.LENGTH_SHORT)
					.show();
			btn.setText(SET_FINISH);
			settingTravelPoints = true;
			findViewById(R.id.evaluate_control).setEnabled(false);
			findViewById(R.id.undo_set_btn).setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(getApplicationContext(), "完成路径设置,请启动评估",Toast.LENGTH_SHORT).show();
			btn.setText(TRAVEL_POINT);
			settingTravelPoints = false;
			findViewById(R.id.evaluate_control).setEnabled(true);
			findViewById(R.id.undo_set_btn).setVisibility(View.GONE);
			computeRouteLength();
		}
	}

	/**
	 * Old path lines are removed first, then the saved segments for this building and floor are
	 * drawn and summed. Coverage is collected length over road-net length, so 45 m over 300 m
	 * shows 15.0000%.
	 */
	public void drawPath(View view) {
		while(!pathLines.isEmpty()){
			pathLines.pop().remove();
		}
		List<TrackSegment> newPaths = DataRecorder.loadPaths(buildingId, floor);
		if(newPaths.size() < 1){
			Toast.makeText(getBaseContext(), "未找到相应楼层的采集路径",Toast.LENGTH_LONG).show();
			return;
		}
		double dist = 0;
		for (TrackSegment ts : newPaths) {
			List<LatLng> points = new ArrayList<LatLng>();
			points.add(ts.from);
			points.add(ts.to);
			OverlayOptions olOptions = new PolylineOptions().width(6)
					.color(0xAAFF0000).points(points);
			Polyline curline = (Polyline) baiduMap.addOverlay(olOptions);
			this.pathLines.push(curline);
			dist += DistanceUtil.getDistance(ts.from, ts.to);
		}
		if(lengthByFloor.containsKey(floor)){
			Toast.makeText(getBaseContext(), String.format("%s层覆盖比例 %.4f%%",floor,(dist/lengthByFloor.get(floor))*100), Toast.LENGTH_LONG).show();
		}else{
			// Without a stored floor length this blocks on the road-net download and retries; if
			// it is still missing, no ratio is shown.
			fetchRoadNet();
			if(lengthByFloor.containsKey(floor)){
				Toast.makeText(getBaseContext(), String.format("%s层覆盖比例 %.4f%%",floor,(dist/lengthByFloor.get(floor))*100), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void undoSet(View view) {
		if(checkPoints.size() == 0){
			return;
		}
		// The label and circle of the last point always exist; a line exists only if a point
		// remains before it. With 3 points, 2 circles remain and a line is popped; with 1 point
		// none remain and no line is popped.
		this.overlays.pop().remove();
		this.checkCircles.pop().remove();
		if(this.checkCircles.size() >= 1){
			this.segmentLines.pop().remove();
		}
		this.checkPoints.remove(checkPoints.size() - 1);
	}

	@Override
	public void onBackPressed() {
		final String STOP = getResources().getString(R.string.text_stop);
		Button btn = findViewById(R.id.evaluate_control);
		// While the control button shows the stop text, collection is running and back is blocked.
		if (STOP.equals(btn.getText().toString())) {
			Toast.makeText(this, "正在采集，请先停止采集，再返回", Toast.LENGTH_LONG).show();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_tag_and_scan);

		this.buildingId = getIntent().getStringExtra("building");
		this.token = getIntent().getStringExtra("token");
		if (buildingId == null || buildingId.isEmpty() || token == null || token.isEmpty()) {
			ToastUtils.showToast(TagAndScanActivity.this, "数据错误");
			finish();
			return;
		}
		this.wifiEnabled = getIntent().getBooleanExtra("wifi", true);
		this.bleEnabled = getIntent().getBooleanExtra("ble", false);
		this.sensorEnabled = getIntent().getBooleanExtra("sensor", false);
		this.longitude = getIntent().getDoubleExtra("longitude",0);
		this.latitude = getIntent().getDoubleExtra("latitude", 0);
		// A zero coordinate is treated as missing, because getDoubleExtra returns the default 0
		// when the extra is absent.
		if (longitude == 0 || latitude == 0) {
            ToastUtils.showToast(TagAndScanActivity.this,"获取商场坐标错误");
            finish();
            return;
        }

		// Resets a static offset on ScanRecord shared by all records.
		ScanRecord.timeOffset = 0;
		// vibrator is set before anything that can call showToast.
		this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		this.initMap();
		this.showGuide();
		this.startSensors();
		this.startLocation();
		this.acquireWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate finishes before starting anything when its extras are bad.
		if (this.mapView == null) {
			return;
		}

		// Stops only the collectors that onCreate started, using the same flags; writers are
		// closed after the collectors that feed them.
		if (this.wifiEnabled) {
			WifiCollector.getInstance(this).stop();
			WifiCollector.getInstance(this).stopRepeatScan();
			//取消扫描
		}
		if (this.bleEnabled) {
			BleScanner.getInstance(this).stop();
		}

		if (this.sensorEnabled) {
			SensorCollector.getInstance(this).stop();
			GpsCollector.getInstance(this).stop();
		}
		DataRecorder.closeWriters();
		this.baiduMap.setMyLocationEnabled(false);
		this.mapView.onDestroy();
		this.locationClient.stopIndoorMode();
		this.locationClient.stop();
		this.baiduMap = null;

		releaseWakeLock();
		super.onDestroy();
	}

	/**
	 * Short and long taps both go through addCheckPoint.
	 */
	@Override
	public void onMapClick(LatLng point) {
		addCheckPoint(point);
	}

	@Override
	public void onMapLongClick(LatLng point) {
		addCheckPoint(point);
	}

	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		return false;
	}

	@Override
	public void onTouch(MotionEvent event) {
	}

	/**
	 * Forwards the lifecycle to the MapView.
	 */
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
		// While collecting, leaving the screen triggers a 1 s vibration and a warning toast.
		if (startTime > 0) {
			vibrator.vibrate(1000);
			Toast.makeText(getBaseContext(), "采集过程中请勿退出到后台！！", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Moves the my-location indicator on each fix, with a fixed direction of 100; fixes that
	 * arrive while mapView is still null are ignored.
	 */
	public class LocationReceiver implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if ((location == null) || (mapView == null)) {
				return;
			}
			myLocationData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(myLocationData);
		}
	}
}
