/*
 * Robolectric tests for the screen that uploads one building's collected data, run against a stub
 * server started before each test and stopped after it. The main test writes a building folder,
 * opens the list through MarketListTest.openList, and follows the row's upload button into
 * DataSubmitActivity. It then confirms the dialog and polls the server's store folder for a new
 * zip, checking the zip's single entry, the row's new state, the hotspot toggle, and a failed
 * upload after the server is stopped. The second test blanks each required extra in turn and
 * expects a toast and a finishing screen.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.wifiblecollector.net.DataRecorder;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;

import stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

/** Upload a building's data from its row. */
@RunWith(RobolectricTestRunner.class)
public class DataSubmitTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen's buttons have no ids: 1 uploads, 2 switches the hotspot. */
    private static TextView button(DataSubmitActivity activity, int index) {
        // The buttons are found by their position among the children of info_text's parent, so
        // reordering that layout changes which views indexes 1 and 2 return.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.info_text).getParent()).getChildAt(index);
    }

    @Test
    public void uploadSendsTheBuildingsTxtFilesAndTheRowShowsUnderReview() throws Exception {
        File data = new File(DataRecorder.getDataPath("B1002"));
        data.mkdirs();
        // Only the .txt file is expected in the zip; notes.log is there to show that other
        // extensions are left out.
        Files.write(new File(data, "1700000000000_Xiaomi_M1_wifi.txt").toPath(), "wifi".getBytes());
        Files.write(new File(data, "notes.log").toPath(), "log".getBytes());
        ActivityController<MarketListActivity> c = MarketListTest.openList(server);
        MarketListActivity list = c.get();
        // The invite code is stored before the submit screen is built, so the upload can carry it.
        SharedPrefsUtil.putPreference(list, "invite", "ABCD1234");
        assertEquals("西二旗悦华广场", MarketListTest.rowText(list, 1, R.id.marketName));
        MarketListTest.rowView(list, 1, R.id.btn_uploading).performClick();
        Intent submit = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(DataSubmitActivity.class.getName(), submit.getComponent().getClassName());
        // The list is paused and stopped here so that restart().resume() can later run it through
        // the lifecycle again and show the updated row.
        c.pause().stop();
        DataSubmitActivity activity = Robolectric.buildActivity(DataSubmitActivity.class, submit).setup().get();

        // the stand-in keeps the zip only when building, guid, phone and invite are right
        File store = new File("target/stub-store/upload/B1002");
        // Counting the zips already present lets the wait detect a new one even when earlier runs
        // left files under target.
        int before = store.exists() ? store.list().length : 0;
        button(activity, 1).performClick();
        // The upload starts only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload finishes off the test thread, so this polls until both a new zip and a toast
        // exist.
        TestServer.waitFor(() -> store.exists() && store.list().length > before && ShadowToast.shownToastCount() >= 1);
        assertEquals("上传成功，请等待接收评估报告", getTextOfLatestToast());
        // a progress dialog was shown over the upload, and is gone with its result
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        File[] zips = store.listFiles();
        // The zip names sort by time, so after sorting the newest zip is last.
        Arrays.sort(zips); // named by time
        try (ZipFile zip = new ZipFile(zips[zips.length - 1])) {
            assertEquals(1, zip.size());
            // The single entry keeps the .txt file's name under a raw/ folder.
            assertEquals("raw/1700000000000_Xiaomi_M1_wifi.txt", zip.entries().nextElement().getName());
        }

        c.restart().resume();
        assertEquals("审核中", MarketListTest.rowText(list, 1, R.id.btn_status));
        assertEquals("已上传", MarketListTest.rowText(list, 1, R.id.btn_uploading));

        TextView hotspot = button(activity, 2);
        hotspot.performClick();
        // The button text and the latest toast are joined, so one assertion checks both the label
        // flip and its message.
        assertEquals("关闭热点" + "热点已开启", hotspot.getText() + getTextOfLatestToast());
        hotspot.performClick();
        assertEquals("开启热点" + "热点已关闭", hotspot.getText() + getTextOfLatestToast());

        // a failed upload shows only its failure
        server.stop();
        ShadowToast.reset();
        button(activity, 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> ShadowToast.shownToastCount() >= 1 && !progress.isShowing());
        // Exactly one toast, the failure, shows that no success message was shown as well.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("上传失败。请求失败", getTextOfLatestToast());
    }

    @Test
    public void missingExtrasAreRefused() throws Exception {
        // Every required extra is present here, and each case blanks exactly one of them.
        Intent full = new Intent().putExtra("bldg", "B1002").putExtra("guid", "g")
                .putExtra("phone", "13812345678").putExtra("mkname", "西二旗悦华广场");
        String[][] cases = {{"bldg", "数据错误"}, {"guid", "数据错误"}, {"phone", "数据错误"}, {"mkname", "商场名字获取失败"}};
        for (String[] c : cases) {
            ShadowToast.reset();
            DataSubmitActivity activity = Robolectric.buildActivity(DataSubmitActivity.class,
                    new Intent(full).putExtra(c[0], "")).setup().get();
            assertEquals(c[0], c[1], getTextOfLatestToast());
            assertTrue(c[0], activity.isFinishing());
        }
    }
}
