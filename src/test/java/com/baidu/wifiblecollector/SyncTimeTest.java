package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import com.baidu.wifiblecollector.net.WifiHotspotManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/** Time sync, as a client of the configured hotspot and as the master running the time server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTimeTest {

    /** A WifiManager with the hidden setWifiApEnabled of Android before 8 (minSdk 21); SDK 35 lacks it. */
    public static class ApWifiManager extends WifiManager {
        ApWifiManager(Context context) {
            // Built on a null-proxy IWifiManager and the main looper; shadowOf still applies, and
            // the scan results, networks and DHCP info below are set on that shadow.
            super(context, ReflectionHelpers.createNullProxy(IWifiManager.class), Looper.getMainLooper());
        }

        /**
         * Returns true without changing any state, so turning the hotspot on always reports
         * success.
         */
        public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
            return true;
        }
    }

    private ApWifiManager wifiManager;

    /**
     * Returns the first Button among views whose text contains text, ignoring case as
     * findViewsWithText does; get() throws when there is none.
     */
    static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.stream().filter(Button.class::isInstance).findFirst().get();
    }

    private static boolean accepts(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Before
    public void hotspotWithApSupport() throws Exception {
        TestServer.reset(WifiHotspotManager.class);
        Context app = RuntimeEnvironment.getApplication();
        wifiManager = new ApWifiManager(app);
        WifiHotspotManager.getInstance(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only WIFI_SERVICE is redirected; every other name goes to the application.
                return Context.WIFI_SERVICE.equals(name) ? wifiManager : super.getSystemService(name);
            }
        });
    }

    @After
    public void stopServer() {
        // Stops the time server even when the test failed before the master screen was destroyed.
        WifiHotspotManager.getInstance(RuntimeEnvironment.getApplication()).stopTimeServer();
    }

    @Test
    public void connectJoinsHotspotAndSyncReadsTheMastersClock() throws Exception {
        ShadowWifiManager wifi = shadowOf(wifiManager);
        SyncTimeActivity client = Robolectric.buildActivity(SyncTimeActivity.class).setup().get();
        client.findViewById(R.id.sync_time).performClick();
        // Sync with no joined hotspot shows this toast and keeps the screen open.
        TestServer.waitFor(() -> "未连上指定的WIFI热点".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(client.isFinishing());

        ScanResult other = new ScanResult();
        other.SSID = "Shop";
        ScanResult host = new ScanResult();
        host.SSID = "WifiBleCollector";
        // Two results, so the join has to pick the one whose SSID matches the hotspot rather than
        // the first.
        wifi.setScanResults(Arrays.asList(other, host));
        button(client, "连接热点").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("正在连接，请稍候...", ShadowToast.getTextOfLatestToast());
        Pair<Integer, Boolean> joined = wifi.getLastEnabledNetwork();
        assertTrue(joined.second);
        // The added configuration holds the SSID and key in quotes, as WifiConfiguration stores
        // them, and its networkId is the one enabled with the second value true.
        WifiConfiguration conf = wifiManager.getConfiguredNetworks().get(0);
        assertEquals(conf.networkId, (int) joined.first);
        assertEquals("\"WifiBleCollector\"", conf.SSID);
        assertEquals("\"wbc12345\"", conf.preSharedKey);

        // A long click chooses the master role: the screen finishes with RESULT_OK and master set
        // to true.
        client.findViewById(R.id.sync_time).performLongClick();
        assertTrue(client.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(client).getResultCode());
        assertTrue(shadowOf(client).getResultIntent().getBooleanExtra("master", false));

        // The master's 开启热点 starts the time server on config_port; a joined client reads it.
        ActivityController<SyncTimeActivity> controller = Robolectric.buildActivity(SyncTimeActivity.class).setup();
        SyncTimeActivity master = controller.get();
        button(master, "开启热点").performClick();
        int port = Integer.parseInt(master.getString(R.string.config_port));
        TestServer.waitFor(() -> accepts(port));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WifiBleCollector");
        wifi.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, lowest byte first
        wifi.setDhcpInfo(dhcp);
        // before and after bracket the sync, so the time read from the server on this host must
        // fall between them, and diff can be no larger than that window.
        long before = System.currentTimeMillis();
        master.findViewById(R.id.sync_time).performClick();
        TestServer.waitFor(master::isFinishing);
        long after = System.currentTimeMillis();
        Intent result = shadowOf(master).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(master).getResultCode());
        long time = result.getLongExtra("time", 0);
        long diff = result.getLongExtra("diff", -1);
        assertTrue(time >= before && time <= after);
        assertTrue(diff >= 0 && diff <= after - before);
        assertTrue(result.getBooleanExtra("master", false));
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("同步成功"));

        // Destroying the master screen closes the time server, so the port now refuses
        // connections.
        controller.destroy();
        assertFalse(accepts(port));
    }
}
