/*
 * Scans BLE advertisements with the platform LE scanner and turns each one that
 * IbeaconSignal.parseBeacon accepts into a beacon. Each beacon goes at once to the single
 * BeaconListener and also into a shared list that holds one entry per address. A repeating task
 * swaps that list out every BATCH_INTERVAL and delivers it as one ScanRecord to every
 * ScanDataListener. start begins both the scan and the task, and stop ends both and drops what is
 * pending. The list is only touched under the instance lock, so an add and a swap never
 * interleave.
 */
package com.baidu.wifiblecollector.collector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.baidu.wifiblecollector.model.IbeaconSignal;
import com.baidu.wifiblecollector.model.ScanRecord;
import com.baidu.wifiblecollector.model.WifiSignal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton that scans BLE advertisements through the platform's LE scanner. Each parsed beacon
 * goes to the BeaconListener at once; the beacons seen during each second go to the
 * ScanDataListeners as one ScanRecord labelled "ble", as WifiCollector does for Wi-Fi.
 */
public class BleScanner {

    /**
     * Called once for each advertisement that parses into a beacon.
     */
    public interface BeaconListener {
        void onBeaconFound(IbeaconSignal beacon);
    }

    // 批量上报间隔，与WiFi的重复扫描间隔一致
    private static final long BATCH_INTERVAL = 1000;

    private Context context;
    private BluetoothManager bluetoothManager;
    /**
     * Fetched anew on each start and kept, so stop calls stopScan on the same scanner the scan was
     * started on.
     */
    private BluetoothLeScanner leScanner = null;

    /**
     * A set, so adding the same listener twice has no effect.
     */
    private HashSet<ScanDataListener> listeners;
    /**
     * Only one at a time: setListener replaces it, and null turns per-beacon callbacks off.
     */
    private BeaconListener beaconListener = null;

    /**
     * Beacons of the current batch, one per address (IbeaconSignal equality is by mac).
     */
    private List<WifiSignal> batch;

    /**
     * Created without an explicit looper, so it uses the looper of the thread that first builds
     * the singleton, and the batch task runs there.
     */
    private Handler handler;
    private Runnable batchTask;
    private boolean scanning = false;

    /**
     * Lazily created without locking; the context of the first caller is kept, and later context
     * arguments are ignored.
     */
    public static BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    private static BleScanner instance = null;

    private BleScanner(Context context) {
        // The singleton outlives the activity that creates it, so it keeps the application context.
        this.context = context.getApplicationContext();
        listeners = new HashSet<ScanDataListener>();
        batch = new ArrayList<WifiSignal>();
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        handler = new Handler();
        batchTask = new Runnable() {
            @Override
            public void run() {
                deliverBatch();
                // Reposts itself after each delivery, giving one run per interval until stop
                // removes it.
                handler.postDelayed(this, BATCH_INTERVAL);
            }
        };
    }

    public void addScanDataListener(ScanDataListener listener) {
        listeners.add(listener);
    }

    public void removeScanDataListener(ScanDataListener listener) {
        listeners.remove(listener);
    }

    public void setListener(BeaconListener listener) {
        this.beaconListener = listener;
    }

    /**
     * Does nothing while already scanning, or when the adapter is missing or off (the LE scanner
     * is then null).
     */
    public void start() {
        if (scanning) {
            return;
        }
        // A device without Bluetooth gives no manager or adapter; both are handled like a disabled
        // adapter.
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return;
        }
        synchronized (this) {
            batch.clear();
        }
        // Set before startScan so results that arrive at once pass onResult's check; a failed
        // start leaves it false so a later start can retry.
        scanning = true;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // A null filter list reports every advertisement, not only beacons; parseBeacon does the
        // filtering.
        leScanner.startScan(null, settings, scanCallback);
        // The first delivery comes one interval after start, e.g. a start at t=0 gives batches at
        // about 1000, 2000, 3000 ms.
        handler.postDelayed(batchTask, BATCH_INTERVAL);
    }

    /**
     * Beacons collected since the last batch are dropped.
     */
    public void stop() {
        if (!scanning) {
            return;
        }
        scanning = false;
        // Removed first, so no further batch is scheduled once scanning ends.
        handler.removeCallbacks(batchTask);
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
        }
        synchronized (this) {
            batch.clear();
        }
    }

    /**
     * A single callback object is used for both startScan and stopScan, so the scanner can match
     * the stop to its scan.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }
    };

    private void onResult(ScanResult result) {
        // Results after stop, or without advertisement data, are ignored.
        if (!scanning || result == null || result.getScanRecord() == null) {
            return;
        }
        IbeaconSignal beacon = IbeaconSignal.parseBeacon(result.getScanRecord().getBytes(),
                result.getRssi(), result.getDevice().getAddress(), result.getDevice().getName());
        if (beacon == null) {
            return;
        }
        // A later sighting of the same address replaces the earlier one in the batch.
        synchronized (this) {
            // E.g. address AA seen at -70 and then at -65 leaves one entry, with -65, moved to the
            // end of the list.
            batch.remove(beacon);
            batch.add(beacon);
        }
        // Called outside the lock, so a slow listener does not hold up adds or batch swaps.
        if (beaconListener != null) {
            beaconListener.onBeaconFound(beacon);
        }
    }

    /**
     * Empty batches are not delivered, as WifiCollector skips empty scan results.
     */
    private void deliverBatch() {
        List<WifiSignal> signals;
        synchronized (this) {
            if (batch.size() == 0) {
                return;
            }
            // The filled list is handed over whole and a fresh one takes its place, so later scan
            // results never change a delivered record.
            signals = batch;
            batch = new ArrayList<WifiSignal>();
        }
        ScanRecord record = new ScanRecord(signals, System.currentTimeMillis());
        record.label = "ble";
        for (ScanDataListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onScanBatch(record);
        }
    }
}
