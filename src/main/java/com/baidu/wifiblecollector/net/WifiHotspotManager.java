/*
 * Drives both sides of a link between two devices. On the host, it turns on a Wi-Fi access point
 * through a hidden WifiManager method and can run a TCP server that answers each connection with
 * the current time. On the client, it scans for the access point named in resources, joins it from
 * a scan-results broadcast receiver, and then reads the host's time from the DHCP gateway address.
 * The name and key come from resources and are shared by both roles. serverRunning and
 * serverSocket are shared between the calling thread and the server thread, and stopTimeServer
 * uses them to end the server loop.
 */
package com.baidu.wifiblecollector.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.baidu.wifiblecollector.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class WifiHotspotManager {

    /**
     * Set only by setHotspotEnabledWithCallbacks, so it reports the last outcome this class saw,
     * not a state read from the system.
     */
    private boolean hotspotEnabled = false;
    /**
     * volatile because stopTimeServer clears it from another thread while the server thread's loop
     * reads it.
     */
    private volatile boolean serverRunning = false;
    private Context context;
    private WifiManager wifiManager;
    /**
     * Assigned on the server thread and closed by stopTimeServer, which unblocks a pending accept.
     */
    private volatile ServerSocket serverSocket;


    /**
     * Kept bare; the quoted forms used by client configurations and connection info are built
     * where they are compared.
     */
    private String ssid;
    private String password;

    private static WifiHotspotManager instance;

    /**
     * The stored context is used for receiver registration, toasts and starting the settings
     * activity.
     */
    private WifiHotspotManager(Context context) {
        this.context = context;
        ssid = context.getResources().getString(R.string.config_hotspot_name);
        password = context.getResources().getString(R.string.config_hotspot_password);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Runs on every scan-results broadcast. A null or empty result returns without unregistering,
     * so the receiver stays registered and waits for the next scan; once joined it unregisters.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> list = wifiManager.getScanResults();
            if (list == null || list.size() <= 0) {
                return;
            }
            if (!isConnectedToHotspot()) {
                connectToHotspot(list);
            } else {
                context.unregisterReceiver(this);
            }
        }
    };

    /**
     * Matching is by the exact name, which isConnectedToHotspot checks after joining; the first
     * match wins. The receiver is unregistered on every path, so each scanForHotspot call makes at
     * most one join attempt.
     */
    private void connectToHotspot(List<ScanResult> scanResults) {
        List<String> ssidMatches = new ArrayList<String>();
        for (ScanResult result : scanResults) {
            if (result.SSID.equals(ssid)) {
                ssidMatches.add(result.SSID);
            }
        }
        if (ssidMatches.size() == 0) {
            Toast.makeText(context, "附近没有指定的WIFI热点", Toast.LENGTH_LONG).show();
            context.unregisterReceiver(scanReceiver);
            return;
        }

        // Locking on this serializes join attempts if broadcasts overlap. An already saved network
        // with the same name is reused before a new configuration is built.
        synchronized (this) {
            WifiConfiguration conf = findConfiguredNetwork(ssidMatches.get(0));
            if (conf == null) {
                conf = buildHotspotConfiguration(ssidMatches.get(0));
            }
            // addNetwork returns -1 on failure, and enableNetwork then returns false, which shows
            // the failure toast. Passing true to enableNetwork disables the other saved networks
            // so this one is preferred.
            int id = wifiManager.addNetwork(conf);
            boolean connected = wifiManager.enableNetwork(id, true);
            String text = "";

            if (connected) {
                text = "正在连接，请稍候...";
            } else {
                text = "连接失败";
            }

            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            context.unregisterReceiver(scanReceiver);
        }
    }

    /**
     * Saved networks keep the SSID in double quotes, so "Foo" is compared as "\"Foo\"". This is an
     * exact match, like the match on scan results.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
            if (conf.SSID.equals("\"" + ssid + "\"")) {
                return conf;
            }
        }

        return null;
    }

    /**
     * Every allowed-bitset is cleared before WPA-PSK is set with both TKIP and CCMP. The key in
     * double quotes is read as an ASCII passphrase, not as hex.
     */
    private WifiConfiguration buildHotspotConfiguration(String ssid) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();
        conf.SSID = "\"" + ssid + "\"";
        conf.preSharedKey = "\"" + password + "\"";

        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        conf.status = WifiConfiguration.Status.ENABLED;

        return conf;
    }


    /**
     * Not synchronized; the first context passed is kept for the life of the process.
     */
    public static WifiHotspotManager getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHotspotManager(context);
        }
        return instance;
    }

    // Serves the current time in milliseconds, one line per connection.
    private boolean startTimeServer(final int port) {
        // A second call while a server is marked running is refused, so no second socket is bound
        // to the port.
        if (serverRunning) {
            return false;
        }

        // The flag is set before the thread starts, so a second call made right away is already
        // refused.
        serverRunning = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If binding fails, for example because the port is in use, the outer catch
                    // ends the thread but serverRunning stays true. stopTimeServer must then run
                    // before another start is accepted.
                    serverSocket = new ServerSocket(port);
                    Log.d("TimeSyncServer", "running");
                    // The flag is checked only between connections. A blocked accept is ended by
                    // stopTimeServer closing the socket, which throws a SocketException that the
                    // outer catch handles.
                    while (serverRunning) {
                        Socket socket = serverSocket.accept();
                        try {
                            Log.d("TimeSyncServer", "accept " + socket.getInetAddress().getHostAddress());
                            long time = System.currentTimeMillis();
                            // Each client gets one line with the milliseconds as decimal text, for
                            // example "12345\n", and the socket is then closed.
                            socket.getOutputStream().write((time + "\n").getBytes());
                            socket.getOutputStream().flush();
                        } catch (IOException e) {
                            // A client gone before its line is written ends only its own exchange.
                            e.printStackTrace();
                        } finally {
                            socket.close();
                        }
                    }
                    // Reached only when the flag was cleared after an accept returned, so the
                    // socket may still be open here.
                    if (!serverSocket.isClosed()) {
                        Log.d("TimeSyncServer", "close server");
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return false;
    }

    /**
     * Opens the system screen where the user grants this app settings writes. Nothing waits for
     * the answer, so the caller has to try again afterwards.
     */
    private void requestWriteSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Uri packageUri = Uri.parse("package:" + context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri);
            context.startActivity(intent);
        }
    }

    /**
     * Connection info wraps a UTF-8 name in double quotes, so the bare name is quoted before
     * comparing.
     */
    private boolean isConnectedToHotspot() {
        return wifiManager != null && wifiManager.getConnectionInfo() != null
                && wifiManager.getConnectionInfo().getSSID().equals("\"" + ssid + "\"");
    }

    public void disconnectNetwork(int netId) {
        wifiManager.disableNetwork(netId);
        wifiManager.disconnect();
    }

    /**
     * Returns true on both paths, so the value does not show whether a join happened. The actual
     * join runs later in scanReceiver. The receiver is registered before startScan so the results
     * broadcast is not missed.
     */
    public boolean scanForHotspot() {
        if (isConnectedToHotspot()) {
            return true;
        }
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, intentFilter);
        wifiManager.startScan();
        return true;
    }

    public boolean setHotspotEnabled(boolean enabled) {
        return setHotspotEnabledWithCallbacks(enabled, null, null);
    }

    /**
     * The server starts only after the access point is enabled successfully, and stops whenever
     * the hotspot is disabled.
     */
    public boolean setHotspotEnabledWithServer(boolean enabled, final int port) {
        return setHotspotEnabledWithCallbacks(enabled, new Runnable() {
            @Override
            public void run() {
                startTimeServer(port);
            }
        }, new Runnable() {
            @Override
            public void run() {
                stopTimeServer();
            }
        });
    }

    public boolean setHotspotEnabledWithCallbacks(boolean enabled, Runnable enableCallback, Runnable disableCallback) {

        // Client Wi-Fi is turned off before the access point is enabled.
        if (wifiManager != null && wifiManager.isWifiEnabled() && enabled) {
            wifiManager.setWifiEnabled(false);
        }

        try {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // The access point configuration takes the bare name and key, unlike the quoted forms
            // in buildHotspotConfiguration.
            wifiConfig.SSID = ssid;
            wifiConfig.preSharedKey = password;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            // setWifiApEnabled is hidden API, reached through reflection
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);

            boolean success = (Boolean) method.invoke(wifiManager, wifiConfig, enabled);
            // The disable branch runs whatever the reflective call returned. It turns Wi-Fi back
            // on, clears the flag and runs disableCallback.
            if (!enabled) {
                wifiManager.setWifiEnabled(true);
                hotspotEnabled = false;
                if (disableCallback != null) {
                    disableCallback.run();
                }
            }
            if (success && enabled) {
                hotspotEnabled = true;
                if (enableCallback != null) {
                    enableCallback.run();
                }
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            requestWriteSettingsPermission();
            wifiManager.setWifiEnabled(true);
        }
        return false;
    }

    public boolean isHotspotEnabled() {
        return hotspotEnabled;
    }

    /**
     * Returns false when no server is marked running. Clearing the flag before closing makes the
     * loop exit instead of accepting again.
     */
    public boolean stopTimeServer() {
        if (!serverRunning) {
            return false;
        }
        serverRunning = false;
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Log.d("TimeSyncServer", "close server");
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean isWifiConnected() {
        boolean connected = false;
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    public boolean isWifiEnabled() {
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Every saved network is disabled and removed, and the list is then saved. The method reports
     * true only when the list is empty afterwards.
     */
    public boolean clearSavedNetworks() {
        for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
            disconnectNetwork(conf.networkId);
            wifiManager.removeNetwork(conf.networkId);
        }
        wifiManager.saveConfiguration();
        return wifiManager.getConfiguredNetworks().size() == 0;
    }

    public String getGatewayAddress() {
        // syncTime reads the same gateway field and uses it as the time server's address.
        return DeviceUtils.longToIp(wifiManager.getDhcpInfo().gateway);
    }

    public interface TimeSyncCallback {

        void onTimeSynced(long serverTime, long localTime);

    }

    /**
     * Runs on a new thread, and the callback is invoked on that thread, not on the UI thread.
     * requestTime is taken before connecting, so connection setup falls between it and the
     * server's reading. When the device is not on the hotspot, the callback receives -2 and -2.
     */
    public void syncTime(final int port, final TimeSyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (wifiManager != null && isConnectedToHotspot()) {
                    String serverIp = DeviceUtils.longToIp(wifiManager.getDhcpInfo().gateway);
                    try {
                        long requestTime = System.currentTimeMillis();
                        Socket socket = new Socket(serverIp, port);
                        InputStream in = socket.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(in));
                        String t;
                        try {
                            t = br.readLine();
                        } finally {
                            socket.close();
                        }
                        // -1 marks a blank line from the server. Non-numeric text makes
                        // Long.valueOf throw, and a connection closed without a line leaves t
                        // null. In both cases the catch below prints the error and the callback is
                        // not called.
                        long serverTime = -1;
                        if (!t.trim().equals("")) {
                            serverTime = Long.valueOf(t);
                        }
                        if (callback != null) {
                            callback.onTimeSynced(serverTime, requestTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (callback != null) {
                        callback.onTimeSynced(-2, -2);
                    }
                }
            }
        }).start();
    }
}
