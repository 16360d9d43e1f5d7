/*
 * Drives UploadDataActivity's two buttons under Robolectric. The first joins the configured
 * hotspot through the shadowed WifiManager; the second zips the building folder and sends it to
 * the gateway address that DHCP reports. One test lets the test server receive the send and checks
 * the stored archive. The other accepts the socket itself to pin the header layout, then sends
 * with nothing listening to check the failure path. Each test starts the server and resets
 * WifiHotspotManager first, and stops the server afterwards.
 */
package com.baidu.wifiblecollector.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.ViewGroup;

import com.baidu.wifiblecollector.R;
import com.baidu.wifiblecollector.TestServer;
import com.baidu.wifiblecollector.UploadDataActivity;
import com.baidu.wifiblecollector.net.DeviceUtils;
import com.baidu.wifiblecollector.net.WifiHotspotManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.server.StubServer;

/** Send the building's data to the hotspot host, and the socket format it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SocketUploaderTest {

    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Building folders are made under this folder on the emulated external storage, and the send
     * leaves its temporary archive here too.
     */
    private final File indoor = new File(Environment.getExternalStorageDirectory(), "IndoorMap");

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        TestServer.reset(WifiHotspotManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Leaves a top-level .txt, a top-level .log and a file in a subfolder, so the sent archive
     * shows which files are taken: the expected entries are only a.txt and sub/c.dat.
     */
    private UploadDataActivity uploadScreen(File dir) throws Exception {
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "wifi".getBytes());
        Files.write(new File(dir, "b.log").toPath(), "skip".getBytes());
        Files.write(new File(dir, "sub/c.dat").toPath(), "deep".getBytes());
        // The folder reaches the activity through the "path" extra, and setup() runs the activity
        // to the resumed state.
        return Robolectric.buildActivity(UploadDataActivity.class,
                new Intent().putExtra("path", dir.getAbsolutePath())).setup().get();
    }

    /**
     * Collects entry names into a sorted set, so the comparison ignores the order in which they
     * were written.
     */
    private static Set<String> entries(InputStream in) throws Exception {
        Set<String> names = new TreeSet<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    public void connectJoinsHotspotAndSendStreamsZipToGateway() throws Exception {
        WifiManager wm = app.getSystemService(WifiManager.class);
        ShadowWifiManager wifi = shadowOf(wm);
        ScanResult hotspot = new ScanResult();
        // The scan result carries the SSID the app is configured to look for, so the connect
        // button finds it.
        hotspot.SSID = app.getString(R.string.config_hotspot_name);
        hotspot.BSSID = "02:00:00:00:00:01";
        wifi.setScanResults(new ArrayList<>(Collections.singletonList(hotspot)));
        UploadDataActivity activity = uploadScreen(new File(indoor, "b1"));
        // The buttons are the children of the first view inside the content frame: index 0
        // connects and index 1 sends.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        buttons.getChildAt(0).performClick();
        TestServer.waitFor(() -> "正在连接，请稍候...".equals(ShadowToast.getTextOfLatestToast()));
        // The pair's second value is whether other networks were disabled when this one was
        // enabled.
        assertTrue(wifi.getLastEnabledNetwork().second);
        // WifiConfiguration expects the SSID wrapped in double quotes.
        assertEquals("\"" + hotspot.SSID + "\"", wm.getConfiguredNetworks().get(0).SSID);

        // Joined: DHCP names the host as gateway (127.0.0.1, low byte first).
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        wifi.setDhcpInfo(dhcp);
        File store = new File("target/stub-store/socket");
        // Characters outside the allowed set in the model and id become underscores, matching the
        // file name prefix the store uses.
        String name = (DeviceUtils.deviceModel + "_" + DeviceUtils.deviceId).replaceAll("[^A-Za-z0-9._-]", "_");
        // Files already in the store from earlier runs are recorded, so only a new one is picked
        // up.
        Set<String> before = new TreeSet<>(Arrays.asList(store.list() == null ? new String[0] : store.list()));
        buttons.getChildAt(1).performClick();
        TestServer.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("发送"));
        // The success text ends with a space, and the match is exact.
        assertEquals("发送成功 ", ShadowToast.getTextOfLatestToast());

        // The stand-in stored what it received under the device's name.
        File[] stored = new File[1];
        TestServer.waitFor(() -> {
            // A new file must start with the device name followed by a dash, and listFiles returns
            // null while the folder does not exist yet.
            File[] files = store.listFiles((d, n) -> n.startsWith(name + "-") && !before.contains(n));
            stored[0] = files == null || files.length == 0 ? null : files[0];
            return stored[0] != null;
        });
        try (InputStream in = new FileInputStream(stored[0])) {
            assertEquals(new TreeSet<>(Arrays.asList("a.txt", "sub/c.dat")), entries(in));
        }
    }

    @Test
    public void headerIsCharCountUtfNameAndSizeThenZipAndFailureToastsWithoutGateway() throws Exception {
        File dir = new File(indoor, "b2");
        UploadDataActivity activity = uploadScreen(dir);

        // Header: int char count, writeUTF name, long size, then exactly size zip bytes.
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s, so a send that never connects fails the test instead of
            // hanging it.
            gateway.setSoTimeout(10000);
            // ServerConfig.port is static, so the uploader connects to this port, and so does the
            // later send in this test.
            ServerConfig.port = gateway.getLocalPort();
            AtomicReference<Boolean> ok = new AtomicReference<>();
            new SocketUploader("127.0.0.1").upload(dir.getAbsolutePath(), "设备_1", (result, msg) -> ok.set(result));
            try (Socket s = gateway.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
                // The leading int is the name's length in characters, four, although its UTF-8
                // form is longer and writeUTF adds its own byte count.
                assertEquals(4, in.readInt());
                assertEquals("设备_1", in.readUTF());
                // The long gives the archive length, and readFully takes exactly that many bytes.
                byte[] zip = new byte[(int) in.readLong()];
                in.readFully(zip);
                // End of stream right after the archive shows that nothing else is sent and the
                // socket is closed.
                assertEquals(-1, in.read());
                assertEquals(new TreeSet<>(Arrays.asList("a.txt", "sub/c.dat")),
                        entries(new ByteArrayInputStream(zip)));
            }
            // The result callback runs on another thread, so the test waits for it before
            // checking.
            TestServer.waitFor(() -> ok.get() != null);
            assertTrue(ok.get());
            // The temporary archive is removed after a successful send.
            TestServer.waitFor(() -> indoor.list((d, n) -> n.endsWith(".zip")).length == 0);
        }

        // Nothing listens on the port any more: the send fails and says so.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        // The socket above is closed by now, and ServerConfig.port still names it, so the send
        // below finds nothing listening at 127.0.0.1.
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        TestServer.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("发送"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("发送失败"));
        // The latest dialog is no longer showing once the failure is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
