/*
 * Tests TagAndScanActivity on building B1001, with a StubServer serving login and the road net. It
 * covers bad extras, snapped travel points, undo, save and load, routing, and a full collection
 * writing paths, Wi-Fi, BLE, raw BLE, sensor and GPS files. It also covers a road-net download
 * that never gets an answer and the speed verdict of each segment. Each test calls open() to log
 * in and build the screen, then drives it with map taps, button clicks that idle the main looper,
 * and walk(). walk() advances the looper clock, which the instrumented activity also reads as its
 * current time. setUp resets the collector singletons before any screen exists. tearDown
 * unregisters from EventBus, destroys the screen and stops the server.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.Text;
import com.baidu.mapapi.model.LatLng;
import com.baidu.wifiblecollector.collector.BleScanner;
import com.baidu.wifiblecollector.collector.GpsCollector;
import com.baidu.wifiblecollector.collector.SensorCollector;
import com.baidu.wifiblecollector.collector.WifiCollector;
import com.baidu.wifiblecollector.result.MessageEvent;
import com.baidu.wifiblecollector.url.ServerUrls;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** Tag and scan on the road net of B1001 (stubs/server/data), and the check points' speed verdicts. */
@RunWith(RobolectricTestRunner.class)
// instrumented so that its System.currentTimeMillis() follows the looper clock the tests advance
@Config(instrumentedPackages = "com.baidu.wifiblecollector.TagAndScanActivity")
public class TagAndScanTest {
    // road-net nodes of B1001 F1: P0-P1-P3 along y=40.0561, P2 and P4 above P1 and P3
    private static final LatLng P0 = new LatLng(40.0561, 116.3081), P1 = new LatLng(40.0561, 116.30842),
            P2 = new LatLng(40.05631, 116.30842), P3 = new LatLng(40.0561, 116.30874),
            P4 = new LatLng(40.05631, 116.30874);

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Kept so tearDown can destroy the screen; it stays null when a test builds its screens
     * without open().
     */
    private ActivityController<TagAndScanActivity> controller;
    private TagAndScanActivity activity;
    private BaiduMap map;
    /**
     * Set by onEvent once this test registers on the default EventBus; it stays null until an
     * event arrives.
     */
    private MessageEvent event;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; open() logs in against it to get the token extra.
        server = TestServer.start();
        // the collectors are singletons that would keep an earlier test's context and system services
        TestServer.reset(WifiCollector.class, BleScanner.class, SensorCollector.class, GpsCollector.class);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) {
            // Runs the screen to destroy before the server stops, so nothing from this test is
            // still live in the next one.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Subscribe
    public void onEvent(MessageEvent e) {
        // Keeps only the latest event; the walk test waits for it to turn non-null.
        event = e;
    }

    /**
     * Starts the screen with the extras MarketAdapter passes; all adds BLE and sensors+GPS (on a phone
     * with the four sensors the check asks for), else Wi-Fi alone.
     */
    private void open(boolean all) throws Exception {
        // The four sensors are added only when all is true; otherwise the loop runs over an empty
        // array and the sensor extra is false as well.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : all ? new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_MAGNETIC_FIELD} : new int[0]) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // The coordinates are P2's, 116.30842 and 40.05631, and the walk test checks that the map
        // centres there.
        Intent intent = new Intent(app, TagAndScanActivity.class).putExtra("building", "B1001")
                .putExtra("token", TestServer.login(app, server, "13812345678"))
                .putExtra("longitude", 116.30842).putExtra("latitude", 40.05631)
                .putExtra("wifi", true).putExtra("ble", all).putExtra("sensor", all);
        // setup() runs create, start and resume, so the screen is live when open returns.
        controller = Robolectric.buildActivity(TagAndScanActivity.class, intent).setup();
        activity = controller.get();
        map = ((MapView) activity.findViewById(R.id.mapview)).getMap();
    }

    private void tap(LatLng p) {
        // Calls the map's click listener directly, the way a user tap reaches it.
        map.getOnMapClickListener().onMapClick(p);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so posted work such as toasts and redraws has finished before the
        // assertions run.
        ShadowLooper.idleMainLooper();
    }

    /** The buttons without ids, beside R.id.clear: 1 save/load points, 2 road net, 3 route. */
    private View row(int i) {
        // Relies on the child order of the clear button's parent; reordering those buttons changes
        // which index does what.
        return ((ViewGroup) activity.findViewById(R.id.clear).getParent()).getChildAt(i);
    }

    private static void walk(int seconds) {
        // Moves the main looper's clock and runs everything due. Because the activity's time
        // follows that clock, walk(20) makes a 20 s segment.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Point lists of every Polyline in overlay order; the tests compare them with contains, so
     * both point order and exact LatLng values matter.
     */
    private List<List<LatLng>> lines() {
        List<List<LatLng>> lines = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Polyline) {
                lines.add(((Polyline) o).getPoints());
            }
        }
        return lines;
    }

    /**
     * Texts of the Text overlays; the tests use them to check that undo removed a point's number
     * label.
     */
    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Text) {
                labels.add(((Text) o).getText());
            }
        }
        return labels;
    }

    /** The content of the file in IndoorMap/B1001 whose name ends with suffix. */
    private static String read(String suffix) {
        // listFiles has no set order, so the first name ending with suffix wins; a read error
        // becomes an AssertionError.
        File[] files = new File(Environment.getExternalStorageDirectory(), "IndoorMap/B1001").listFiles();
        for (File f : files) {
            if (f.getName().endsWith(suffix)) {
                try {
                    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no file *" + suffix);
    }

    @Test
    public void badExtrasFinishTheScreenAtOnce() {
        Intent noToken = new Intent(app, TagAndScanActivity.class).putExtra("building", "B1001");
        // The first intent has no token, and the second has a token but no longitude or latitude;
        // each must already be finishing after create.
        for (Intent intent : new Intent[] {noToken, new Intent(noToken).putExtra("token", "t")}) { // then no coordinates
            ActivityController<TagAndScanActivity> screen = Robolectric.buildActivity(TagAndScanActivity.class, intent).create();
            assertTrue(screen.get().isFinishing());
            screen.destroy(); // as Android does after finish() in onCreate
        }
    }

    @Test
    public void walkSnappedRouteWritesPathsAndRecords() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        open(true);
        // The map centres on the longitude and latitude extras, which are P2.
        assertEquals(new LatLng(40.05631, 116.30842), map.getMapStatus().target);

        row(2).performClick(); // road net: taps now snap to its nodes
        click(R.id.travel_point_set);
        // Each tap snaps to a road-net node: the first two become P0 and P1, and the third becomes
        // the node at 40.05652, 116.30874, joined to P1 by a line.
        tap(new LatLng(40.056105, 116.308095));
        tap(new LatLng(40.056095, 116.30843));
        tap(new LatLng(40.05651, 116.30875));
        assertTrue(lines().contains(Arrays.asList(P1, new LatLng(40.05652, 116.30874))));
        // Undo removes the last point together with its segment and its label 2.
        click(R.id.undo_set_btn);
        assertFalse(lines().contains(Arrays.asList(P1, new LatLng(40.05652, 116.30874))));
        assertFalse(labels().contains("2"));
        // This tap snaps to P2, making the route P0-P1-P2.
        tap(new LatLng(40.0563, 116.308425));
        assertTrue(lines().containsAll(Arrays.asList(Arrays.asList(P0, P1), Arrays.asList(P1, P2))));
        click(R.id.travel_point_set);
        // Closing point setting reports the route length and a time; both toasts in this class
        // pair the length with its whole metres as seconds (50.59 m and 50 s, 54.47 m and 54 s).
        assertEquals("路径全长：50.59m，预计任务时间：50秒", ShadowToast.getTextOfLatestToast());

        // Registering before the start lets onEvent catch the event posted on start.
        EventBus.getDefault().register(this);
        click(R.id.evaluate_control);
        assertEquals("停止", text(R.id.evaluate_control));
        assertEquals("速度：N/A    正常", text(R.id.speed_text));
        TestServer.waitFor(() -> event != null);
        assertEquals("B1001", event.getBldg());
        assertEquals(1, event.getType());

        // during the first segment: a Wi-Fi scan, a beacon, a GPS fix and a sensor reading. The scan is
        // handed over once: the shadow answers each startScan() at once, so results left set would loop.
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.BSSID = "00:11:22:33:44:55";
        ap.SSID = "mall";
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        WifiCollector.getInstance(activity).scanReceiver.onReceive(activity, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(wifi).setScanResults(Collections.<android.net.wifi.ScanResult>emptyList());
        // A minimal advertisement; the BLE files are expected to hold the address lowercased
        // without colons and RSSI -60 as 60.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1,
                new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0561);
        fix.setLongitude(116.3081);
        // The sensor file writes the fix as longitude, latitude with six decimals: 116.3081 and
        // 40.0561 become 116.308100,40.056100.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The sensor line is written asynchronously, so its 0.000000 reading is awaited with
        // waitFor further down.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[] {0f, 0f, 9.8f}).setTimestamp(1).build());
        // Twenty seconds over P0-P1, which is 27.23 m, gives 27.23 / 20 = 1.36 m/s.
        walk(20);
        click(R.id.next_check_point);
        assertEquals("速度：1.36m/s    正常", text(R.id.speed_text));
        walk(20);
        click(R.id.next_check_point);
        // The second arrival is at P2, the last travel point, so the toast asks the user to stop.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("到达途经点2\n已经到达最后一个途经点，请停止"));
        click(R.id.evaluate_control);
        assertEquals("开始", text(R.id.evaluate_control));

        // Two segments give two path lines; the second starts at P1, written as
        // F1,longitude,latitude with six decimals.
        String[] paths = read("_F1_paths.txt").trim().split("\n");
        assertEquals(2, paths.length);
        assertTrue(paths[1].startsWith("F1,116.308420,40.056100,"));
        assertTrue(read("_wifi.txt").contains("001122334455;"));
        assertTrue(read("_ble.txt").contains("aabbccddeeff;60;"));
        assertTrue(read("_rawbtdata.txt").startsWith("aabbccddeeff;60;"));
        assertTrue(read("_sensor.txt").contains("gps\t116.308100,40.056100"));
        TestServer.waitFor(() -> read("_sensor.txt").contains("accelerometer\t0.000000"));

        // draw_path redraws the saved route and toasts the coverage of F1; the number after the
        // space is parsed without the toast's last character and must be over 1 and at most 100.
        click(R.id.draw_path);
        assertTrue(lines().containsAll(Arrays.asList(Arrays.asList(P0, P1), Arrays.asList(P1, P2))));
        String coverage = ShadowToast.getTextOfLatestToast();
        assertTrue(coverage.startsWith("F1层覆盖比例 "));
        double percent = Double.parseDouble(coverage.substring(coverage.indexOf(' ') + 1, coverage.length() - 1));
        assertTrue(percent > 1 && percent <= 100);
    }

    @Test
    public void roadNetRouteAndTemporaryPoints() throws Exception {
        open(false);
        row(2).performClick();
        // Showing the road net draws the 10 links of F1 as polylines.
        assertEquals(10, lines().size()); // the links of F1
        click(R.id.travel_point_set);
        // These taps snap to P0 and P3.
        tap(new LatLng(40.05611, 116.30811));
        tap(new LatLng(40.05609, 116.30873));
        click(R.id.travel_point_set);

        row(3).performClick(); // route from P0 to P3 over the road net
        List<List<LatLng>> lines = lines();
        // The route is the last polyline and passes through P1, the node between P0 and P3.
        assertEquals(Arrays.asList(P0, P1, P3), lines.get(lines.size() - 1));

        row(1).performClick(); // save the points, keep them on the map
        assertEquals("暂存途经点成功\n请清除该段路线后再规划下一段", ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(R.id.clear);
        // After clear only the marker is left, and starting is refused because no travel points
        // are set.
        assertEquals(1, map.getOverlays().size()); // the marker
        click(R.id.evaluate_control);
        assertEquals("尚未完成途经点设置", ShadowToast.getTextOfLatestToast());

        // Once points are saved, row 1 reads 加载途经点 and opens a list of saved sets; item 0 is the
        // set saved above.
        assertEquals("加载途经点", ((TextView) row(1)).getText().toString());
        row(1).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) shadowOf(list).getView()).performItemClick(null, 0, 0);
        assertTrue(lines().contains(Arrays.asList(P0, P3)));
        // P0, P1 and P3 share one latitude, so P0 to P3 is 54.47 m, about twice the 27.23 m of
        // P0-P1.
        assertEquals("路径全长：54.47m，预计任务时间：54秒", ShadowToast.getTextOfLatestToast());

        click(R.id.travel_point_set); // undo takes back the last loaded point, then a tap follows the first
        click(R.id.undo_set_btn);
        assertFalse(lines().contains(Arrays.asList(P0, P3)));
        assertFalse(labels().contains("1"));
        // The tap joins to P0, the only point left after undo.
        tap(P1);
        assertTrue(lines().contains(Arrays.asList(P0, P1)));
    }

    @Test
    public void roadNetGivesUpOnAServerThatNeverAnswers() throws Exception {
        open(false);
        ServerSocket silent = new ServerSocket(0); // connects from its backlog, never answers
        // Replaces the authority after // so road-net requests go to the silent socket;
        // ServerSocket(0) picked a free local port.
        ServerUrls.indoorNaviUrl = ServerUrls.indoorNaviUrl.replaceFirst("//[^/]+", "//127.0.0.1:" + silent.getLocalPort());
        new Thread(() -> { // ends the wait after 20 s if the app would wait for ever
            try {
                Thread.sleep(20000);
                silent.close();
            } catch (Exception e) {
            }
        }).start();
        long start = System.nanoTime();
        row(2).performClick(); // the UI thread waits for the download
        // Under 15 s shows the app stopped waiting on its own, before the helper thread closes the
        // socket at 20 s.
        assertTrue(System.nanoTime() - start < 15e9);
    }

    @Test
    public void speedVerdictsOfCheckPoints() throws Exception {
        open(false);
        click(R.id.travel_point_set);
        // Six points make five segments: P0, P1, P3, P4, P2, and a last point on P2's latitude
        // above P0.
        for (LatLng p : Arrays.asList(P0, P1, P3, P4, P2, new LatLng(40.05631, 116.3081))) {
            tap(p);
        }
        click(R.id.travel_point_set);
        click(R.id.evaluate_control);

        walk(20); // 27.23 m in 20 s
        click(R.id.next_check_point);
        assertEquals("速度：1.36m/s    正常", text(R.id.speed_text));
        String slowHint = "行走速度太慢，是否未点击到达途经点按钮？";
        assertFalse(ShadowToast.showedToast(slowHint));
        walk(60); // the speed checker warns once 0.7 m/s would have covered the segment
        assertTrue(ShadowToast.showedToast(slowHint));
        click(R.id.next_check_point);
        // P1-P3 is also 27.23 m; taking 60 s over it gives 0.45 m/s, judged slow.
        assertEquals("速度：0.45m/s    较慢", text(R.id.speed_text));

        // The next three segments, P3-P4, P4-P2 and P2 to the last point, are each taken in 1 s.
        for (int i = 0; i < 3; i++) { // three segments in 1 s each
            walk(1);
            click(R.id.next_check_point);
            assertTrue(text(R.id.speed_text).endsWith("太快！"));
            assertEquals(i == 2, ShadowAlertDialog.getLatestAlertDialog() != null); // the third in a row warns
        }
        assertEquals("连续多段路径行走速度太快！\n请走慢一些", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        walk(1); // past the last point: too many fast segments ask to collect again
        click(R.id.next_check_point);
        assertEquals("已到达最后一个途经点, 请停止", ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("连续多段路径行走速度太快！\n请走慢一些,并重新采集该区域", shadowOf(again).getMessage());
        // After this dialog is accepted, the next check point finds no travel points set.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        walk(1);
        click(R.id.next_check_point);
        assertEquals("尚未完成途经点设置", ShadowToast.getTextOfLatestToast());
    }
}
