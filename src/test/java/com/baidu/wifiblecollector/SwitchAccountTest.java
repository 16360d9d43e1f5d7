/*
 * Tests account switching from MarketListActivity's menu against a StubServer started for each
 * test. switchAccount clicks app_quit, checks the confirm dialog, presses its button labelled 确定
 * and idles the main looper. The first test logs in and waits for the list to load. It then shows
 * that offline the switch is refused with a toast and the token is kept, while online it clears
 * share_data, finishes the screen and opens LoginActivity. The second test uses an unknown token
 * and expects the server's messages as custom toasts, with the screen left open.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.baidu.wifiblecollector.login.LoginActivity;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Menu app_quit, confirm, logout at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Clicks the menu item and the dialog's confirm button. */
    private static void switchAccount(MarketListActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.app_quit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认切换？", shadowOf(dialog).getMessage());
        // The confirm action sits on BUTTON_NEGATIVE; checking its label makes a swap of the
        // buttons fail here.
        Button confirm = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("确定", confirm.getText().toString());
        confirm.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchClearsPrefsAndOpensLogin() throws Exception {
        SharedPrefsUtil.putPreference(app, "token", TestServer.login(app, server, "13812345678"));
        SharedPrefsUtil.putPreference(app, "phone", "13812345678");
        MarketListActivity activity = Robolectric.buildActivity(MarketListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The list loads asynchronously; waitFor polls until the adapter holds more than one item.
        TestServer.waitFor(() -> list.getAdapter().getItemCount() > 1);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the second switch can run with the network restored.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        switchAccount(activity);
        assertEquals("在网络正常的情况下才可以切换哦", ShadowToast.getTextOfLatestToast());
        // The refused switch must leave the saved token in place.
        assertFalse(SharedPrefsUtil.getPreference(app, "token", "").equals(""));

        shadowOf(cm).setActiveNetworkInfo(online);
        switchAccount(activity);
        TestServer.waitFor(activity::isFinishing);
        // Every key in share_data is gone, not just token and phone.
        assertTrue(app.getSharedPreferences("share_data", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownTokenShowsServerMessage() throws Exception {
        SharedPrefsUtil.putPreference(app, "token", "nosuchtoken");
        MarketListActivity activity = Robolectric.buildActivity(MarketListActivity.class).setup().get();
        // the list request is refused first (405), then the logout
        TestServer.waitFor(() -> ShadowToast.showedCustomToast("参数错误，请重新登陆", R.id.text_info));
        switchAccount(activity);
        TestServer.waitFor(() -> ShadowToast.showedCustomToast("无效的登录状态", R.id.text_info));
        assertFalse(activity.isFinishing());
    }
}
