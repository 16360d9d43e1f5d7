/*
 * Exercises the update flow against the test HTTP server. Opening MarketListActivity triggers a
 * version check whose dialog offers the upgrade, and accepting it downloads the apk through
 * DownloadService and starts an install. Since Robolectric binds no real services, setUp registers
 * a live DownloadService's binder for bindService. Other tests call UpdateManager directly: check
 * returns its callback result as text, serveVersion starts a second server with other version data
 * and points the check at it, and a wrong MD5 must reach onFileInvalid. Every server started is
 * stopped after each test.
 */
package com.baidu.wifiblecollector.version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.baidu.wifiblecollector.MarketListActivity;
import com.baidu.wifiblecollector.MyApplication;
import com.baidu.wifiblecollector.TestServer;
import com.baidu.wifiblecollector.url.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

/** The update check, its dialog and DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the default server and any started by serveVersion, so tearDown stops them all.
     */
    private final List<StubServer> servers = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        servers.add(TestServer.start());
        // the host hands the real DownloadService's binder to UpdateManager's bindService
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Without this registration, bindService would get no binder and the download would never
        // start.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        for (StubServer server : servers) {
            server.stop();
        }
    }

    @Test
    public void upgradeDownloadsChecksAndInstallsApk() throws Exception {
        // Opening the activity is enough to start the version check, and the test then waits for
        // its dialog.
        Robolectric.buildActivity(MarketListActivity.class).setup();
        AlertDialog dialog = waitForDialog(null);
        assertEquals("是否升级到2.0版本？", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // The message starts with the apk size in megabytes with one decimal, which is 0.0 for the
        // small served apk, followed by the release notes.
        assertTrue(message, message.startsWith("新版本大小：0.0M\n\n1. 新增蓝牙信标采集"));
        // A non-forced update offers a visible decline button.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk is handed over as a content URI from the app's file provider with the apk MIME
        // type, not as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.baidu.wifiblecollector.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is saved in the app's cache folder as update_ plus the version plus .apk.
        File apk = new File(MyApplication.getInstance().getCachePath(), "update_2.0.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/app.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    /** UpdateManager: declined version ignored, forced update offered anyway (no decline), same version none. */
    @Test
    public void declinedVersionIgnoredUnlessForced() throws Exception {
        Robolectric.buildActivity(MarketListActivity.class).setup();
        AlertDialog first = waitForDialog(null);
        // Declining records the version as ignored, and idling the main looper lets the dismissal
        // run before the next check.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.isShowing());
        // The next check for the same version reports it as ignored instead of offering it.
        assertEquals("忽略新版本", check());

        serveVersion("version_code=2.0\nforce_update=1\napk=app.apk\n");
        // force_update=1 offers the same version even though it was declined.
        assertEquals("update 2.0 forced", check());
        Robolectric.buildActivity(MarketListActivity.class).setup();
        // Passing the earlier dialog makes the wait skip it and return only a newly shown one.
        AlertDialog forced = waitForDialog(first);
        assertEquals(View.VISIBLE, forced.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // A forced update hides the decline button.
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // Serving the installed version name means no newer version exists, forced or not.
        serveVersion("version_code=" + VersionUtils.getVersionName(app) + "\nforce_update=1\napk=app.apk\n");
        assertEquals("没有新版本", check());
    }

    @Test
    public void md5MismatchGoesToOnFileInvalidAndIsNotInstalled() throws Exception {
        // The MD5 is well formed but does not match the served apk, and the URL reuses the version
        // check's host and port with the download path.
        UpdateInfo info = new UpdateInfo().setVersionCode("2.0").setApkMd5("0123456789abcdef0123456789abcdef")
                .setApkUrl(ServerUrls.versionCheckUrl.replace("indoorlocmng/version/check", "download/app.apk"));
        info.setPath(tmp.newFolder().getAbsolutePath());
        // The value -1 marks that onFileInvalid has not run yet.
        final AtomicLong invalidSize = new AtomicLong(-1);
        final AtomicReference<File> invalid = new AtomicReference<>();
        UpdateManager.getInstance().setContext(app);
        UpdateManager.getInstance().startDownload(info, new DownloadService.ServiceCallback() {
            public void onStart() {
            }

            public void onProgress(float progress, long completed) {
            }

            public void onTotalSize(long total) {
            }

            public void onError(String error) {
            }

            public boolean onFileReady(File file) {
                return true;
            }

            public boolean onFileInvalid(File file) {
                invalidSize.set(file.length());
                invalid.set(file);
                return false;
            }
        });
        TestServer.waitFor(() -> invalid.get() != null);
        // The rejected file arrived at the served apk's full length, so the check ran after the
        // whole download.
        assertEquals(new File("stubs/server/data/app.apk").length(), invalidSize.get());
        // The file is gone once the callback has run.
        assertFalse(invalid.get().exists());
        // No install screen was started for the rejected file.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Runs UpdateManager.checkUpdate and returns what its callback got. */
    private String check() throws InterruptedException {
        // The callback may run on another thread, so the result passes through an atomic reference
        // and the helper waits until it is set.
        final AtomicReference<String> result = new AtomicReference<>();
        UpdateManager.getInstance().setContext(app);
        UpdateManager.getInstance().checkUpdate(new UpdateCallback() {
            @Override
            public void onUpdateInfo(UpdateInfo info) {
                // An offered update becomes "update" plus the version, with " forced" added when
                // it is forced.
                result.set("update " + info.getVersionCode() + (info.isForceUpdate() ? " forced" : ""));
            }

            @Override
            public void onMessage(String msg) {
                result.set(msg);
            }
        });
        TestServer.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        // The check is by identity against the previous dialog, so an earlier dialog still
        // recorded as latest does not count.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A second stand-in advertising other version data; the version check is pointed at it. */
    private void serveVersion(String properties) throws Exception {
        File root = tmp.newFolder();
        File data = new File(root, "data");
        data.mkdir();
        // The new server gets a copy of every default data file, so the apk is there too.
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        // The key file sits next to the data folder, as in the default server's layout.
        Files.copy(new File("stubs/server/rsa_private_key.pem").toPath(), new File(root, "rsa_private_key.pem").toPath());
        // Only version.properties differs from the default data.
        Files.write(new File(data, "version.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        StubServer server = StubServer.start(0, 0, data, new File(root, "store"));
        servers.add(server);
        // versionCheckUrl is static, so every later check in this test goes to the new server.
        ServerUrls.versionCheckUrl = "http://127.0.0.1:" + server.getHttpPort() + "/indoorlocmng/version/check";
    }
}
