/*
 * Synchronises this device's clock with another device over a Wi-Fi hotspot through
 * WifiHotspotManager. One device starts the hotspot with a server on the configured port; the
 * others connect and call syncTime. A successful sync returns RESULT_OK with "time" and "diff",
 * and leaving by back after hosting or syncing returns "master" true. Leaving by back without
 * either returns RESULT_CANCELED. onDestroy turns the hotspot back off.
 */
package com.baidu.wifiblecollector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.wifiblecollector.net.WifiHotspotManager;

public class SyncTimeActivity extends Activity {

    private WifiHotspotManager hotspot;
    private TextView connectionInfo;
    private int port;
    /**
     * synced is set only after a positive server time; masterMode holds whether enabling the
     * hotspot server succeeded.
     */
    private boolean synced = false, masterMode = false;

    private void initViews() {
        connectionInfo = findViewById(R.id.connection_info);
        hotspot = WifiHotspotManager.getInstance(this);
        // The port comes from a string resource and must parse as an integer.
        port = Integer.valueOf(getResources().getString(R.string.config_port));
        // A long press on the sync button returns RESULT_OK with master true without any sync or
        // hotspot, then finishes.
        findViewById(R.id.sync_time).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("master", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return false;
            }
        });
    }

    private void showToast(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void startHotspot(View view) {
        // A failed start returns false, so masterMode stays false.
        masterMode = hotspot.setHotspotEnabledWithServer(true, port);
    }

    public void connectHotspot(View view) {
        hotspot.scanForHotspot();
    }

    @Override
    public void onBackPressed() {
        if (synced || masterMode) {
            Intent intent = new Intent();
            intent.putExtra("master", true);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_time);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Turns the hotspot off only if it is still on, using the same port.
        if (hotspot != null && hotspot.isHotspotEnabled()) {
            hotspot.setHotspotEnabledWithServer(false, port);
        }
    }

    public void syncTime(View view) {
        hotspot.syncTime(port, new WifiHotspotManager.TimeSyncCallback() {
            @Override
            public void onTimeSynced(long serverTime, long localTime) {
                // A positive server time means success; -2 means the expected hotspot was not
                // joined; any other value is shown as a failure.
                if (serverTime > 0) {
                    // diff is server minus local: a server time of 1000500 and a local time of
                    // 1000000 give 500 ms, returned as the "diff" extra.
                    long diff = serverTime - localTime;
                    Intent data = new Intent();
                    data.putExtra("time", serverTime);
                    data.putExtra("diff", diff);
                    data.putExtra("master", masterMode);
                    setResult(Activity.RESULT_OK, data);
                    synced = true;
                    showToast("同步成功\n" + serverTime + ":" + localTime + "\ndiff:" + diff + "ms");
                    finish();
                } else if (serverTime == -2L) {
                    showToast("未连上指定的WIFI热点");
                } else {
                    showToast("同步失败\n" + serverTime);
                }
            }
        });
    }
}
