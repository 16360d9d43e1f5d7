/*
 * Exercises PointsTagAndScanActivity for building b1. It covers the floor list as the map enters
 * and leaves an indoor map, check points placed by long-presses, and the paths and Wi-Fi records
 * written under IndoorMap/b1. It also covers undo, clear and redraw, and the speed verdict shown
 * per segment. openScreen resets the WifiCollector singleton and builds a fresh screen before each
 * test, and the helpers drive that screen through the map's own listeners. startAt must run before
 * any check point. arriveLater sleeps in real time, because a long-press that comes too soon after
 * the last one is refused.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapBaseIndoorMapInfo;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.wifiblecollector.collector.WifiCollector;
import com.baidu.wifiblecollector.net.Floors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Points tag and scan, and its speed verdicts. */
@RunWith(RobolectricTestRunner.class)
public class PointsTagAndScanTest {

    /**
     * Start point of every run; the other points are derived from it by north().
     */
    private static final LatLng P0 = new LatLng(39.9, 116.3);

    private PointsTagAndScanActivity screen;
    private BaiduMap map;

    @Before
    public void openScreen() throws Exception {
        TestServer.reset(WifiCollector.class);
        screen = Robolectric.buildActivity(PointsTagAndScanActivity.class,
                new Intent().putExtra("building", "b1")).setup().get();
        map = ((MapView) screen.findViewById(R.id.mapview)).getMap();
    }

    /**
     * Adds metres / 111194.93 to the latitude and keeps the longitude; north(1) gives 39.9 plus
     * about 0.0000090.
     */
    private static LatLng north(double metres) {
        return new LatLng(P0.latitude + metres / 111194.93, P0.longitude);
    }

    /**
     * Clicks start_point_set on either side of the map tap that places the start point, then
     * starts the session with evaluate_control, whose label then reads 停止.
     */
    private void startAt(LatLng point) {
        screen.findViewById(R.id.start_point_set).performClick();
        map.getOnMapClickListener().onMapClick(point);
        screen.findViewById(R.id.start_point_set).performClick();
        screen.findViewById(R.id.evaluate_control).performClick();
    }

    /** Long-presses the map, after the 500 ms the screen wants between check points. */
    private void arriveLater(LatLng point) throws InterruptedException {
        // 510 rather than 500 leaves a margin, so the press is never judged early.
        Thread.sleep(510);
        map.getOnMapLongClickListener().onMapLongClick(point);
    }

    /**
     * Keeps only Polyline overlays, so the counts below compare drawn paths and ignore markers.
     */
    private List<Polyline> lines() {
        return map.getOverlays().stream().filter(Polyline.class::isInstance)
                .map(Polyline.class::cast).collect(Collectors.toList());
    }

    private static List<String> read(String suffix) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "IndoorMap/b1");
        // Takes the first file in IndoorMap/b1 ending with suffix; get() throws
        // NoSuchElementException when there is none, which fails the test.
        return Files.readAllLines(Files.list(dir.toPath()).filter(p -> p.toString().endsWith(suffix)).findFirst().get());
    }

    @Test
    public void checkPointsWriteRecordsAndPathsThatUndoAndDrawShow() throws Exception {
        ListView floors = screen.findViewById(R.id.list);
        BaiduMap.OnBaseIndoorMapListener indoor = map.getOnBaseIndoorMapListener();
        MapBaseIndoorMapInfo bid = new MapBaseIndoorMapInfo("bid", "F2", Arrays.asList("F1", "F2"));
        for (int i = 0; i < 2; i++) { // in, out and back into the same building
            indoor.onBaseIndoorMapMode(true, bid);
            // Indoor info lists F1 and F2 and the adapter shows one more item than that; outside a
            // building the list is Floors.floors plus one. Repeating the cycle checks that
            // entering the same building again rebuilds the same lists.
            assertEquals(3, floors.getAdapter().getCount());
            indoor.onBaseIndoorMapMode(false, null);
            assertEquals(Floors.floors.length + 1, floors.getAdapter().getCount());
        }
        // performItemClick takes a position and an id, both 5 here; the next line confirms the
        // item is F3, which is why the paths file carries _F3_.
        floors.performItemClick(null, 5, 5); // out, B2, B1, F1, F2, F3
        assertEquals("F3", floors.getAdapter().getItem(5));

        startAt(P0);
        assertEquals("停止", ((Button) screen.findViewById(R.id.evaluate_control)).getText().toString());
        assertEquals("测试开始，请保持匀速行走", ShadowToast.getTextOfLatestToast());
        // One Wi-Fi batch arrives during the first segment.
        WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.BSSID = "aa:bb:cc:dd:ee:ff";
        ap.SSID = "shop";
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        // Calling the receiver directly handles the batch at once, without a broadcast; the
        // results are emptied right after, so any rescan finds nothing.
        WifiCollector.getInstance(screen).scanReceiver.onReceive(screen, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());

        // 1 m in at least 0.5 s: under the 15 m/s that loading keeps.
        arriveLater(north(1));
        // The map going into a building and out mid-session leaves the floor at F3.
        indoor.onBaseIndoorMapMode(true, bid);
        indoor.onBaseIndoorMapMode(false, null);
        // Each arrival after the start appends one path line, so two arrivals give two lines.
        arriveLater(north(2));
        assertEquals(2, read("_F3_paths.txt").size());
        List<String> records = read("_wifi.txt");
        assertEquals(1, records.size());
        // The level is 0 because the ScanResult never set it, and the BSSID is lowercased without
        // colons; testbldg_ukn must appear in the same record.
        assertTrue(records.get(0), records.get(0).contains("aabbccddeeff;0;shop") && records.get(0).contains("testbldg_ukn"));

        // Undo drops the last check point, saves, stops, and draws the saved path.
        screen.findViewById(R.id.undo_set_btn).performClick();
        // Undo leaves one path line and stops the session, turning the button back to 开始.
        assertEquals(1, read("_F3_paths.txt").size());
        assertEquals("开始", ((Button) screen.findViewById(R.id.evaluate_control)).getText().toString());
        assertEquals(1, lines().size());
        // The drawn line is the saved path from P0 to north(1); its second point matches within
        // 1e-6 degrees.
        assertEquals(north(1).latitude, lines().get(0).getPoints().get(1).latitude, 1e-6);

        screen.findViewById(R.id.clear).performClick();
        assertEquals(0, lines().size());
        // The redraw button has no id, so it is found by its text through SyncTimeTest.button; it
        // brings back the path that clear removed.
        SyncTimeTest.button(screen, "查看路径").performClick();
        assertEquals(1, lines().size());
    }

    @Test
    public void speedVerdictsAndTheWarningAfterThreeTooFastInARow() throws Exception {
        TextView speed = screen.findViewById(R.id.speed_text);
        // 1000 m north, reached right after the start, is far past the speed limit.
        LatLng far = north(1000);
        startAt(P0);
        map.getOnMapLongClickListener().onMapLongClick(far);
        assertTrue(speed.getText().toString().endsWith("太快！"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("行走速度太快("));
        // A second long-press with no pause is refused with 操作太快! and is not judged; the next
        // segment is therefore measured from far.
        map.getOnMapLongClickListener().onMapLongClick(P0);
        assertEquals("操作太快!", ShadowToast.getTextOfLatestToast());

        // From far: 1.1 m in about 0.5 s is normal and ends the run of too-fast segments.
        LatLng near = new LatLng(far.latitude + 1e-5, far.longitude);
        arriveLater(near);
        assertTrue(speed.getText().toString(), speed.getText().toString().endsWith("正常"));
        // P0 and then far make two too-fast segments in a row, one short of the warning, so no
        // dialog appears yet.
        arriveLater(P0);
        arriveLater(far);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Standing still is slow and also ends the run.
        arriveLater(far);
        assertTrue(speed.getText().toString().endsWith("较慢"));
        // With the run reset by the slow segment, P0, far and P0 make three too-fast segments, and
        // only the third opens the warning dialog.
        arriveLater(P0);
        arriveLater(far);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        arriveLater(P0);
        assertEquals("连续多段路径行走速度太快！\n请走慢一些",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
