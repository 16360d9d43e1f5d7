/*
 * Drives OnlyScanActivity with real service binding switched on. It feeds the activity one Wi-Fi
 * scan result and one BLE advertisement, then checks both the text views and the files written
 * under IndoorMap/b1. setUp turns binding on and resets the WifiCollector and BleScanner
 * singletons before any activity exists, and tearDown clears the property again. The single test
 * ends by going through the back-button dialog. It then checks that tearing the activity down
 * removes the scan receiver and releases the wake lock.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.wifiblecollector.collector.BleScanner;
import com.baidu.wifiblecollector.collector.WifiCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Only scan, with the real DataCollectService bound by OnlyScanActivity. */
@RunWith(RobolectricTestRunner.class)
public class OnlyScanTest {

    @Before
    public void setUp() throws Exception {
        // Robolectric creates the real service on bindService and calls its onBind with the bind intent.
        System.setProperty("robolectric.bindRealServices", "true");
        // The reset must come before the activity binds, so the collectors are created for this
        // test's application and not one kept from an earlier test.
        TestServer.reset(WifiCollector.class, BleScanner.class);
    }

    @After
    public void tearDown() {
        // System properties outlive a test class; leaving this set would make later Robolectric
        // tests bind real services too.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void serviceWritesAndBroadcastsBatchesAndBackAsksBeforeLeaving() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declares BLE support and enables the default adapter so the ble extra has a working
        // adapter; the scan callbacks used below are read back from this adapter's LE scanner
        // shadow.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(WifiManager.class));

        // The sensor extra is false, so only the Wi-Fi and BLE text views are checked.
        Intent intent = new Intent(app, OnlyScanActivity.class).putExtra("building", "b1")
                .putExtra("wifi", true).putExtra("ble", true).putExtra("sensor", false);
        ActivityController<OnlyScanActivity> controller = Robolectric.buildActivity(OnlyScanActivity.class, intent).setup();
        OnlyScanActivity activity = controller.get();
        // Runs the work posted during setup, such as the service connection, before the text views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView wifiText = activity.findViewById(R.id.wifi_textview);
        TextView bleText = activity.findViewById(R.id.ble_textview);

        // One Wi-Fi scan result. Each batch asks for the next scan and the clock stands still, so run
        // task by task until the line shows, then empty the results to end the scan loop.
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.BSSID = "AA:BB:CC:DD:EE:FF";
        ap.SSID = "shop-ap";
        ap.level = -55;
        ap.frequency = 2412;
        wifi.setScanResults(new ArrayList<>(Collections.singletonList(ap)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The cap of 50 tasks keeps a missing line from spinning for ever; the assertions below
        // then report the text actually shown.
        for (int i = 0; i < 50 && !wifiText.getText().toString().contains("aabbccddeeff"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        wifi.setScanResults(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifiText.getText().toString(), wifiText.getText().toString().startsWith("Wifi:\n"));
        // The record is traced from the input: BSSID AA:BB:CC:DD:EE:FF becomes aabbccddeeff, level
        // -55 becomes 55, then SSID and frequency 2412, closed by a pipe.
        assertTrue(wifiText.getText().toString().contains("aabbccddeeff;55;shop-ap;2412|"));

        // One iBeacon advertisement; the BLE batch goes out after a second.
        byte[] adv = new byte[30];
        // The header fills the start of a 30-byte buffer whose other bytes stay zero; only the
        // address and RSSI are checked in the output.
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, adv, 0, head.length);
        ScanResult beacon = new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"),
                android.bluetooth.le.ScanRecord.parseFromBytes(adv), -60, 0);
        // Hands the result to every callback registered on the shadow scanner, so it reaches the
        // service whichever callback it registered.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon);
        }
        // idleFor moves the paused looper's clock forward and runs the delayed post; a plain
        // idle() would leave it pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(bleText.getText().toString(), bleText.getText().toString().startsWith("Ble:\n"));
        // Same transform as Wi-Fi: 11:22:33:44:55:66 becomes 112233445566 and RSSI -60 becomes 60.
        assertTrue(bleText.getText().toString().contains("112233445566;60;"));

        // Files live in IndoorMap/<building> on external storage, the building being the b1 extra;
        // read() picks them by suffix.
        File dir = new File(Environment.getExternalStorageDirectory(), "IndoorMap/b1");
        assertTrue(read(dir, "_wifi.txt").contains("aabbccddeeff;55;shop-ap;2412|"));
        assertTrue(read(dir, "_ble.txt").contains("112233445566;60;"));
        // startsWith shows the beacon is the first record of the raw file.
        assertTrue(read(dir, "_rawbtdata.txt").startsWith("112233445566;60;"));

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back does not leave at once; it asks with this dialog, and only its positive button
        // finishes the activity.
        assertEquals("退出扫描？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // finish() alone does not run the later lifecycle callbacks here, so the controller drives
        // the activity to destroy before the checks below.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving unbinds: the service stops its collectors.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
        // The wake lock taken when finishing pauses the screen goes with it.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Returns the first file in dir whose name ends with suffix, decoded as UTF-8, and throws
     * AssertionError when none matches; each suffix must match only one file, since listFiles has
     * no set order.
     */
    private static String read(File dir, String suffix) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(suffix)) {
                return new String(Files.readAllBytes(f.toPath()), "UTF-8");
            }
        }
        throw new AssertionError("no *" + suffix + " in " + dir);
    }
}
