/*
 * Robolectric tests for MainActivity, the collector's entry screen. open builds the activity and
 * runs the work queued on the main looper, and next asserts which activity was started and returns
 * its intent. The first test covers input checks, the WIFI/BLE choice, the result of a time sync,
 * the upload menu and the submit dialog. The second test stores time syncs of different ages and
 * master flags through DataRecorder.saveTimeDiff, then reopens the screen to see the clock and
 * which scan buttons are enabled.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.wifiblecollector.net.DataRecorder;
import com.baidu.wifiblecollector.net.SettingStore;
import com.baidu.wifiblecollector.net.WifiHotspotManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The collector entry screen, and its six-hour restore of a stored time sync. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freshSingletons() throws Exception {
        TestServer.reset(WifiHotspotManager.class, SettingStore.class);
    }

    private static MainActivity open(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Intent next(MainActivity main, Class<?> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void entryChecksInputAndOpensEachScreen() throws Exception {
        // With skip_time_check the stored sync record starts with 1; after the real sync below it
        // starts with 0.
        MainActivity main = open(new Intent().putExtra("skip_time_check", true).putExtra("building", "B1"));
        ShadowActivity shadow = shadowOf(main);
        String clock = ((TextView) main.findViewById(R.id.time_text)).getText().toString();
        // The clock text must match yyyy-MM-dd HH:mm:ss.
        assertTrue(clock, clock.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(1, DataRecorder.loadTimeDiff(main)[0]);
        EditText name = main.findViewById(R.id.building_name);
        assertEquals("B1", name.getText().toString());

        // A name of a single space is refused like an empty one, so the name is trimmed before the
        // check.
        name.setText(" ");
        main.findViewById(R.id.tag_and_scan).performClick();
        assertEquals("商场名称不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("B1");
        // WIFI starts selected and BLE does not, so clicking collect_wifi leaves neither, and
        // only_scan refuses to start.
        main.findViewById(R.id.collect_wifi).performClick();
        main.findViewById(R.id.only_scan).performClick();
        assertEquals("请选择WIFI和BLE中至少一种", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.collect_ble).performClick();
        main.findViewById(R.id.tag_and_scan).performClick();
        Intent tag = next(main, PointsTagAndScanActivity.class);
        assertEquals("B1", tag.getStringExtra("building"));
        assertTrue(tag.getBooleanExtra("ble", false));
        main.findViewById(R.id.only_scan).performClick();
        next(main, OnlyScanActivity.class);

        // 同步时间: the result is stored and a non-master device keeps only 仅扫描
        SyncTimeTest.button(main, "同步时间").performClick();
        // receiveResult hands the activity a result as if SyncTimeActivity had returned it. The
        // time 1234, diff 1500 and master false are stored as [0, 1234, 1500], and because the
        // device is not master only only_scan stays enabled.
        shadow.receiveResult(next(main, SyncTimeActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("time", 1234L).putExtra("diff", 1500L).putExtra("master", false));
        assertEquals("时间同步完成", ShadowToast.getTextOfLatestToast());
        assertEquals("[0, 1234, 1500]", Arrays.toString(DataRecorder.loadTimeDiff(main)));
        assertFalse(main.findViewById(R.id.tag_and_scan).isEnabled());
        assertTrue(main.findViewById(R.id.only_scan).isEnabled());

        // The upload screen gets the folder IndoorMap/<building> on external storage, which is
        // given a data file here.
        File dir = new File(Environment.getExternalStorageDirectory(), "IndoorMap/B1");
        dir.mkdirs();
        Files.write(new File(dir, "B1_wifi.txt").toPath(), "x\n".getBytes());
        shadow.clickMenuItem(R.id.action_upload);
        assertEquals(dir.getAbsolutePath(), next(main, UploadDataActivity.class).getStringExtra("path"));

        shadow.clickMenuItem(R.id.action_submit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.bldg_input)).setText("B1");
        ((EditText) dialog.findViewById(R.id.email_input)).setText("a@b.cn");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The queued work on the main looper is run so the effect of the dialog button is done
        // before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent submit = next(main, DataSubmitActivity.class);
        assertEquals("a@b.cn", submit.getStringExtra("email"));
        // the submit screen gets every extra it checks, so it shows the building
        DataSubmitActivity submitScreen = Robolectric.buildActivity(DataSubmitActivity.class, submit).setup().get();
        assertTrue(((TextView) submitScreen.findViewById(R.id.info_text)).getText().toString().contains("B1"));
        // When the dialog opens again it shows the email entered last time.
        shadow.clickMenuItem(R.id.action_submit);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("a@b.cn", ((EditText) dialog.findViewById(R.id.email_input)).getText().toString());
    }

    @Test
    public void storedSyncIsRestoredForSixHoursAndPicksTheScanButton() {
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        long sixHours = 6 * 3600 * 1000L;
        // A 400-day offset (34,560,000,000 ms) moves the shown date well away from today, so a
        // clock that starts with the date of now + diff proves the stored diff is applied.
        long diff = 400L * 24 * 3600 * 1000;

        // Saved one minute inside the six-hour window with master true: the clock shows the
        // offset, tag_and_scan is enabled and only_scan is disabled.
        DataRecorder.saveTimeDiff(app, now - sixHours + 60000, diff, true);
        MainActivity main = open(new Intent());
        String clock = ((TextView) main.findViewById(R.id.time_text)).getText().toString();
        assertTrue(clock, clock.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now + diff))));
        assertTrue(main.findViewById(R.id.tag_and_scan).isEnabled());
        assertFalse(main.findViewById(R.id.only_scan).isEnabled());

        // A fresh sync with master false swaps the enabled buttons.
        DataRecorder.saveTimeDiff(app, now - 60000, 0, false);
        main = open(new Intent());
        assertFalse(main.findViewById(R.id.tag_and_scan).isEnabled());
        assertTrue(main.findViewById(R.id.only_scan).isEnabled());

        // Saved one minute past six hours: the sync is not restored, the clock shows the
        // not-synced prompt, and both buttons are enabled.
        DataRecorder.saveTimeDiff(app, now - sixHours - 60000, 0, true);
        main = open(new Intent());
        assertEquals("时间未同步，请先同步时间", ((TextView) main.findViewById(R.id.time_text)).getText().toString());
        assertTrue(main.findViewById(R.id.tag_and_scan).isEnabled());
        assertTrue(main.findViewById(R.id.only_scan).isEnabled());
    }
}
