/*
 * Runs repeated WiFi scans and turns each result set into a ScanRecord labelled "wf" for the
 * registered listeners. start() registers a receiver for scan-results broadcasts and triggers the
 * first scan. Each broadcast converts the results, notifies the listeners and requests the next
 * scan, so scanning loops until stop() clears the flag and unregisters. startRepeatScan() adds a
 * separate request loop that runs every second.
 */
package com.baidu.wifiblecollector.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.baidu.wifiblecollector.model.ScanRecord;
import com.baidu.wifiblecollector.model.WifiSignal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class WifiCollector {

    private Context context;
    private WifiManager wifiManager;

    /**
     * A set, so a listener added twice is notified once, in no set order.
     */
    private HashSet<ScanDataListener> listeners;

    private Handler repeatHandler = null;
    private Runnable repeatScanTask = null;

    public static WifiCollector getInstance(Context context) {
        if (instance == null) {
            instance = new WifiCollector(context);
        }
        return instance;
    }

    private static WifiCollector instance = null;

    private WifiCollector(Context context) {
        // The singleton outlives the activity that creates it, so it keeps the application context.
        this.context = context.getApplicationContext();
        listeners = new HashSet<ScanDataListener>();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        repeatHandler = new Handler();
        // Requests a scan every 1000 ms until stopRepeatScan(); stop() does not cancel it.
        repeatScanTask = new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();
                repeatHandler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * Listeners run synchronously on the receiver's thread, one after another.
     */
    private void notifyListeners(ScanRecord scanRecord) {
        if (listeners == null) {
            return;
        }
        for (ScanDataListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.onScanBatch(scanRecord);
        }
    }


    public void addListener(ScanDataListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.add(listener);
    }


    public void removeListener(ScanDataListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    private Handler handler = new Handler();

    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
        }
    };

    private boolean scanning = false;
    /**
     * Guards registration so repeated start() or stop() calls do not register twice or unregister
     * a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    public void start() {
        scanning = true;
        // Reset so the first broadcast after start is always processed.
        lastScanTime = 0L;
        if (wifiManager != null && !receiverRegistered) {
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            receiverRegistered = true;
        }
        wifiManager.startScan();
    }

    public void stop() {
        scanning = false;
        if (wifiManager != null && receiverRegistered) {
            context.unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
    }

    private long lastScanTime = 0;

    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!scanning) {
                return;
            }

            long now = System.currentTimeMillis();
            // Broadcasts within 500 ms of the last processed one are skipped, but a new scan is
            // still requested. With one processed at 10 000 ms, a broadcast at 10 300 is skipped
            // and one at 10 600 is processed.
            if (lastScanTime != 0 && (now - lastScanTime) < 500) {
                wifiManager.startScan();
                return;
            }
            lastScanTime = now;

            List<ScanResult> results = wifiManager.getScanResults();
            // A null or empty result list produces no record, but the scan chain still continues
            // below.
            if (results != null && results.size() > 0) {
                List<WifiSignal> wifiSignals = new ArrayList<WifiSignal>();
                for (ScanResult result : results) {
                    WifiSignal signal = new WifiSignal(result.BSSID, result.level, result.SSID);
                    // The frequency in MHz is stored in the signal's flags field.
                    signal.flags = result.frequency;
                    wifiSignals.add(signal);
                }
                // The record is stamped with the time of processing, not the time of the scan.
                ScanRecord record = new ScanRecord(wifiSignals, System.currentTimeMillis());
                record.label = "wf";
                notifyListeners(record);
            }
            // Requesting the next scan here keeps the broadcast-driven loop running.
            wifiManager.startScan();
        }
    };

    /**
     * Does nothing until start() has registered the receiver, since results would otherwise go
     * unread.
     */
    public void startRepeatScan() {
        if (receiverRegistered) {
            repeatHandler.post(repeatScanTask);
        }
    }

    public void stopRepeatScan() {
        if (repeatHandler != null) {
            repeatHandler.removeCallbacks(repeatScanTask);
        }
    }
}
