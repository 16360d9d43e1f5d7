/*
 * Runs a scan-only screen that starts and binds DataCollectService, passing on the building,
 * sensor switches and clock offset from its launching intent. It then shows the latest Wi-Fi and
 * BLE text that the service broadcasts. A WifiBleDataReceiver registered in onCreate feeds onData,
 * which updates the two text views and remembers the scanning process id. The screen is dimmed to
 * save power, a partial wake lock is held only while the activity is paused, and the phone
 * vibrates when the screen is left without a confirmed exit. Only after the back-press dialog
 * confirms exit does onDestroy stop the service and kill the reported process.
 */
package com.baidu.wifiblecollector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.wifiblecollector.model.ScanRecord;
import com.baidu.wifiblecollector.net.DeviceUtils;

public class OnlyScanActivity extends Activity {

    /**
     * Held only between onPause and onResume, and null whenever no lock is held, which is how
     * acquire and release avoid double calls.
     */
    private PowerManager.WakeLock wakeLock = null;
    private Vibrator vibrator;
    private String building = null;
    /**
     * exitConfirmed tells onStop and onDestroy whether leaving is a real exit (stop the service,
     * no vibration) or the activity is only being hidden.
     */
    private boolean wifiEnabled = true, bleEnabled = false, sensorEnabled = false, exitConfirmed = false;
    private TextView wifiText, bleText;
    /**
     * Process id reported by a "pid" broadcast; -1 means none has arrived yet, so onDestroy kills
     * nothing.
     */
    private int scanPid = -1;
    private WifiBleDataReceiver receiver;

    /**
     * Creates and acquires a lock only when none is held, so repeated onPause calls never stack
     * acquisitions.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "wifiCollector");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Posts the update through runOnUiThread so callers need not be on the main thread.
     */
    private void showTextOnUi(final TextView textView, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
            }
        });
    }


    /**
     * Shown when a requested radio is off; its only button finishes the activity, so scanning
     * never goes on with a closed device.
     */
    private void showDeviceClosedDialog(String deviceString) {
        String message = deviceString + "设备没有打开，请检查并打开后再试!";
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    /**
     * 释放设备电源锁
     */
    private void releaseWakeLock() {
        // Clears the field after release so the next onPause acquires a fresh lock.
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void bindViews() {
        wifiText = findViewById(R.id.wifi_textview);
        bleText = findViewById(R.id.ble_textview);
    }

    /**
     * Wi-Fi is checked first and one dialog names one device, so with wifi and ble both requested
     * and both radios off the dialog names only "WIFI".
     */
    private void checkDevices() {
        String deviceString = null;
        if (wifiEnabled && !DeviceUtils.isWifiEnabled(this)) {
            deviceString = "WIFI";
        } else if (bleEnabled && !DeviceUtils.isBluetoothEnabled(this)) {
            deviceString = "BLE(蓝牙)";
        }
        if (deviceString != null) {
            showDeviceClosedDialog(deviceString);
        }
    }

    @Override
    public void onBackPressed() {
        // Restores system brightness while the dialog is up so it can be read; pressing cancel or
        // dismissing the dialog dims the screen back to 0.01.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);
        new AlertDialog.Builder(this)
                .setMessage("退出扫描？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before finish so onStop skips the vibration and onDestroy stops the
                        // service.
                        exitConfirmed = true;
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = 0.01f;
                getWindow().setAttributes(params);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = 0.01f;
                getWindow().setAttributes(params);
            }
        }).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scan_only);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Missing extras default to Wi-Fi on, BLE and sensor off, and a zero clock offset.
        building = getIntent().getStringExtra("building");
        wifiEnabled = getIntent().getBooleanExtra("wifi", true);
        bleEnabled = getIntent().getBooleanExtra("ble", false);
        sensorEnabled = getIntent().getBooleanExtra("sensor", false);
        // The offset is kept in the static ScanRecord.timeOffset and forwarded unchanged to the
        // service.
        ScanRecord.timeOffset = getIntent().getLongExtra("diff", 0);
        bindViews();
        checkDevices();
        Toast.makeText(getBaseContext(), "即将调暗屏幕亮度，进入省电模式", Toast.LENGTH_LONG).show();
        // Dims the screen three seconds after creation, after the toast has warned about it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = 0.01f;
                getWindow().setAttributes(params);
            }
        }, 3000);
        Intent intent = new Intent(this, DataCollectService.class);
        intent.putExtra("building", building);
        intent.putExtra("wifi", wifiEnabled);
        intent.putExtra("ble", bleEnabled);
        intent.putExtra("sensor", sensorEnabled);
        intent.putExtra("diff", ScanRecord.timeOffset);
        // BIND_AUTO_CREATE creates the service for this binding; the connection callbacks are
        // empty, so the binding matters only for creating it and tying it to this activity.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        receiver = new WifiBleDataReceiver(new WifiBleDataReceiver.OnDataListener() {
            @Override
            public void onData(String type, String data) {
                // The type picks the target: "wifi" and "ble" replace the matching text view,
                // "pid" stores the scanner process id, and other types are ignored.
                if (type.equalsIgnoreCase("wifi")) {
                    showTextOnUi(wifiText, "Wifi:\n" + data);
                } else if (type.equalsIgnoreCase("ble")) {
                    showTextOnUi(bleText, "Ble:\n" + data);
                } else if (type.equalsIgnoreCase("pid")) {
                    scanPid = Integer.valueOf(data);
                }
            }
        });
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, new IntentFilter("com.baidu.location.WIFI_BLE_DATA_BROADCAST"));
    }

    @Override
    protected void onDestroy() {
        // Without a confirmed exit only the binding is dropped; stopService and killing the
        // reported process happen just after the user confirmed in the back dialog.
        unbindService(serviceConnection);
        if (exitConfirmed) {
            stopService(new Intent(this, DataCollectService.class));
            if (scanPid != -1) {
                Process.killProcess(scanPid);
            }
        }
        unregisterReceiver(receiver);
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Takes the wake lock when the activity leaves the foreground so the CPU stays awake while
        // scanning goes on; onResume releases it.
        synchronized (OnlyScanActivity.this) {
            acquireWakeLock();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        releaseWakeLock();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Waits 100 ms and then vibrates for 1000 ms; a repeat index of -1 plays the pattern once,
        // and onStart cancels it on return.
        long[] pattern = {100, 1000};
        if (!exitConfirmed) {
            vibrator.vibrate(pattern, -1);
        }
    }

    /**
     * Both callbacks do nothing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

}
