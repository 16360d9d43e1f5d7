/*
 * Drives the GPS, sensor, Wi-Fi and BLE collectors through Robolectric platform shadows and checks
 * what reaches their listeners or files. Each test first clears the collector's singleton, then
 * feeds platform events. It then advances the main looper's fake clock, which also moves the
 * collectors' timestamps because of the instrumentation. Assertions count results at chosen
 * instants, so each idle span is part of the rule being checked.
 */
package com.baidu.wifiblecollector.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.wifiblecollector.TestServer;
import com.baidu.wifiblecollector.model.GpsSample;
import com.baidu.wifiblecollector.model.IbeaconSignal;
import com.baidu.wifiblecollector.model.ModelFormatTest;
import com.baidu.wifiblecollector.model.ScanRecord;
import com.baidu.wifiblecollector.net.DataRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The collectors' own rules, driven through the platform shadows. The collector package is
 * instrumented so its System.currentTimeMillis() follows the looper's fake clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.baidu.wifiblecollector.collector")
public class CollectorTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static void idle(long millis) {
        // idleFor runs every task that falls due within the span and advances the fake clock, so
        // periodic work repeats as many times as fits in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A negative satellites count leaves the extras unset, so the "satellites" key is absent. The
     * elapsed-realtime stamp is taken now, so a fix's age grows with the fake clock.
     */
    private static Location fix(String provider, double lat, int satellites) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(116.0);
        l.setAccuracy(5);
        l.setAltitude(52);
        l.setBearing(90);
        l.setSpeed(1.5f);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (satellites >= 0) {
            Bundle extras = new Bundle();
            extras.putInt("satellites", satellites);
            l.setExtras(extras);
        }
        return l;
    }

    @Test
    public void gpsSamplesOnlyFreshValidGpsFixes() throws Exception {
        TestServer.reset(GpsCollector.class);
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        List<GpsSample> samples = new ArrayList<GpsSample>();
        GpsCollector gps = GpsCollector.getInstance(app);
        gps.start(samples::add);

        // Each of these three fixes breaks one rule: the network provider, a zero latitude, or 2
        // satellites. None of them may yield a sample within its 2 s window.
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.0, 3));
        idle(2000);
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 0.0, 3));
        idle(2000);
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.001, 2));
        idle(2000);
        assertEquals("network fix, zero latitude, 2 satellites", 0, samples.size());

        // Accepted, then sampled every 2 s while the fix is at most 10 s old.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.002, -1));
        idle(2000);
        assertEquals(1, samples.size());
        // longitude, latitude, altitude, azimuth (the bearing), then speed and accuracy
        assertTrue(samples.get(0).toString(), samples.get(0).toString().startsWith("gps\t116.000000,40.002000,52.0,90.00,1.50,5.00,"));
        // 1 + 4 = 5: samples come at fix ages 2, 4, 6, 8 and 10 s; at 12 s the fix is older than
        // 10 s.
        idle(10000);
        assertEquals(5, samples.size());
        // The count holds at 5, so sampling does not resume until a new fix arrives.
        idle(10000);
        assertEquals(5, samples.size());

        // A disabled provider drops the fix at once.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.003, 3));
        idle(2000);
        assertEquals(6, samples.size());
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Without the disable, samples at 4 and 6 s of fix age would have raised the count to 8.
        idle(4000);
        assertEquals(6, samples.size());
        gps.stop();
    }

    @Test
    public void sensorStopWritesTheReadingsSinceTheLastFlush() throws Exception {
        TestServer.reset(SensorCollector.class);
        SensorManager manager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        // Writers for session S1 must be open before the collector records. stop follows the event
        // with no idle, so only stop itself can have written the reading.
        DataRecorder.openWriters(app, "S1");
        SensorCollector sensors = SensorCollector.getInstance(app);
        sensors.start();
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, 9.8f}).setTimestamp(1).build());
        sensors.stop();
        DataRecorder.closeWriters();
        File[] files = new File(DataRecorder.getDataPath("S1")).listFiles((dir, name) -> name.endsWith("_sensor.txt"));
        String written = new String(Files.readAllBytes(files[files.length - 1].toPath()));
        // Each line holds the sensor name, then x, y and z with six decimals and the event
        // timestamp.
        assertTrue(written, written.startsWith("accelerometer\t0.000000,0.000000,9.800000,1\t"));
    }

    @Test
    public void wifiDropsBatchesWithin500msOfTheLastOne() throws Exception {
        TestServer.reset(WifiCollector.class);
        final ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
        List<ScanRecord> batches = new ArrayList<ScanRecord>();
        WifiCollector collector = WifiCollector.getInstance(app);
        collector.addListener(batches::add);
        collector.start();
        // The shadow answers each startScan with a broadcast at once; emptying the results after
        // each broadcast ends that chain, as the radio's pace does on a device.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on every results broadcast, including the collector's own follow-up scans.
                wifi.setScanResults(Collections.emptyList());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        scan(wifi);
        assertEquals(1, batches.size());
        assertEquals("wf", batches.get(0).label);
        // The BSSID is lowercased without colons, the RSSI is written as a positive number, and
        // SSID and frequency follow, ending with "|". The -40 dBm network comes first although it
        // was listed second.
        assertEquals("aabbcc000002;40;near;5180|", batches.get(0).signals.get(0).toString());
        assertEquals(2, batches.get(0).signals.size());

        // Scans at 499 ms after the first batch are dropped; at 500 ms the batch is kept, so the
        // window excludes exactly 500.
        idle(499);
        scan(wifi);
        assertEquals(1, batches.size());
        idle(1);
        scan(wifi);
        assertEquals(2, batches.size());
        collector.stop();
    }

    private void scan(ShadowWifiManager wifi) {
        // A fresh mutable list each time, since the receiver above replaces the results after each
        // broadcast.
        wifi.setScanResults(new ArrayList<android.net.wifi.ScanResult>(Arrays.asList(
                ShadowScanResult.newInstance("far", "AA:BB:CC:00:00:01", "", -80, 2412),
                ShadowScanResult.newInstance("near", "AA:BB:CC:00:00:02", "", -40, 5180))));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Delivers the broadcast and the collector's handling before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bleBeaconReachesBeaconListenerAndBleBatch() throws Exception {
        TestServer.reset(BleScanner.class);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("C8:FD:19:00:00:01");
        shadowOf(device).setName("b1");
        // Delivered by the platform scanner when a scan starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(device,
                android.bluetooth.le.ScanRecord.parseFromBytes(ModelFormatTest.ibeacon()), -59, 0L));
        List<IbeaconSignal> beacons = new ArrayList<IbeaconSignal>();
        List<ScanRecord> batches = new ArrayList<ScanRecord>();
        BleScanner ble = BleScanner.getInstance(app);
        ble.setListener(beacons::add);
        ble.addScanDataListener(batches::add);
        ble.start();

        // The beacon listener has already fired with no idle, while the batch listener gets
        // nothing until 1 s of looper time passes.
        assertEquals(1, beacons.size());
        assertEquals("c8fd19000001;59;b1;0|", beacons.get(0).toString());
        assertEquals(0, batches.size());
        idle(1000);
        assertEquals(1, batches.size());
        assertEquals("ble", batches.get(0).label);
        // The batch carries the same beacons the beacon listener received.
        assertEquals(beacons, batches.get(0).signals);
        ble.stop();
    }
}
