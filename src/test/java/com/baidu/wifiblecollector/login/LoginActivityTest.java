/*
 * Tests LoginActivity against a StubServer started fresh for each test. The cases are a full login
 * (wrong code, then right code), the offline path and the back-press dialog, input formatting and
 * button enabling, the 59-second resend countdown, and the text that gets signed. Views are
 * fetched once in setUp. Typing goes through type so the screen's text watchers see
 * single-character inserts.
 */
package com.baidu.wifiblecollector.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.wifiblecollector.MarketListActivity;
import com.baidu.wifiblecollector.R;
import com.baidu.wifiblecollector.TestServer;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** Login against the stand-in, and the rules of the login screen's fields. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * An 11-digit number starting with 13, which the screen accepts.
     */
    private static final String PHONE = "13812345678";

    private StubServer server;
    private LoginActivity activity;
    private EditText phone;
    private EditText invite;
    private EditText code;
    private Button send;
    private Button login;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        phone = activity.findViewById(R.id.telephone);
        invite = activity.findViewById(R.id.invitation);
        code = activity.findViewById(R.id.captcha);
        send = activity.findViewById(R.id.send_captcha);
        login = activity.findViewById(R.id.login);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types the text one character at a time at the cursor, as the keyboard does. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            // Inserting at the selection end follows the cursor the watchers may move when they
            // add spaces. Math.max guards the -1 returned when there is no selection.
            field.getText().insert(Math.max(0, field.getSelectionEnd()), String.valueOf(c));
        }
        // Idling lets any work the watchers posted run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loginStoresAccountAndOpensList() throws Exception {
        type(phone, PHONE);
        send.performClick();
        // The code exists only after the server has handled the send request, so the test polls
        // for it.
        TestServer.waitFor(() -> server.codeFor(PHONE) != null);
        String right = server.codeFor(PHONE);
        type(invite, "abcd1234");
        // Chooses a code that can never equal the right one.
        type(code, right.equals("000000") ? "111111" : "000000");
        login.performClick();
        // The wrong-code message arrives as a custom toast in the text_info view, and the activity
        // stays open.
        TestServer.waitFor(() -> ShadowToast.showedCustomToast("验证码错误", R.id.text_info));
        assertFalse(activity.isFinishing());

        // Cleared first, because type appends at the cursor.
        code.setText("");
        type(code, right);
        login.performClick();
        TestServer.waitFor(activity::isFinishing);
        // On success the token, the upper-cased invite, the phone without spaces and
        // isFirstLogin=true are stored, and the list screen is started with the token as an extra.
        String token = (String) SharedPrefsUtil.getPreference(activity, "token", "");
        assertFalse(token.isEmpty());
        assertEquals("ABCD1234", SharedPrefsUtil.getPreference(activity, "invite", ""));
        assertEquals(PHONE, SharedPrefsUtil.getPreference(activity, "phone", ""));
        assertEquals(true, SharedPrefsUtil.getPreference(activity, "isFirstLogin", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MarketListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, next.getStringExtra("token"));
    }

    @Test
    public void offlineIsRefusedAndBackAsks() {
        // A DISCONNECTED active network makes both send and login refuse with a toast, hence two
        // toasts in all.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        type(phone, PHONE);
        send.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请检查您的网络是否连接正常", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled()); // no countdown: nothing was sent
        type(invite, "ABCD1234");
        type(code, "123456");
        login.performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        // Back asks for confirmation instead of finishing.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("确认退出？", shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fieldsFormatAndEnableButtons() {
        // Letters are upper-cased as they are typed.
        type(invite, "abcd1234");
        assertEquals("ABCD1234", invite.getText().toString());
        type(code, "123456");
        // Digits are grouped 3-4-4 with spaces: "1381234567" becomes "138 1234 567". Ten digits
        // enable neither button.
        type(phone, "1381234567");
        assertEquals("138 1234 567", phone.getText().toString());
        assertFalse(send.isEnabled());
        assertFalse(login.isEnabled());
        // The eleventh digit enables both buttons, because the 8-character invite and the 6-digit
        // code are already valid.
        type(phone, "8");
        assertEquals("138 1234 5678", phone.getText().toString());
        assertTrue(send.isEnabled());
        assertTrue(login.isEnabled());
        // Deleting one character leaves a 5-digit code, and later a 7-character invite; either one
        // disables login.
        code.getText().delete(5, 6);
        assertFalse(login.isEnabled());
        type(code, "6");
        assertTrue(login.isEnabled());
        invite.getText().delete(7, 8);
        assertFalse(login.isEnabled());
        // setText bypasses type, so the looper is idled for the watchers' work.
        phone.setText("12812345678"); // no mobile number starts with 12
        ShadowLooper.idleMainLooper();
        assertFalse(send.isEnabled());
    }

    @Test
    public void sendCountsDown59Seconds() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        type(phone, PHONE);
        send.performClick();
        looper.idle();
        assertFalse(send.isEnabled());
        List<String> expected = new ArrayList<>();
        for (int n = 59; n > 0; n--) {
            expected.add(n + "秒后重新发送");
        }
        expected.add("重新获取验证码");
        List<String> seen = new ArrayList<>();
        // Stops once send is enabled again, capped at 65 s. Labels are kept only when they change,
        // so a correct run yields the 59 countdown labels plus the reset label.
        for (int s = 1; s <= 65 && !send.isEnabled(); s++) {
            looper.idleFor(Duration.ofSeconds(1));
            String label = send.getText().toString();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(label)) {
                seen.add(label);
            }
            if (s == 1) {
                phone.setText(PHONE); // a valid number must not re-enable it while counting
                looper.idle();
            }
        }
        assertEquals(expected, seen);
        assertTrue(send.isEnabled());
    }

    @Test
    public void signTextJoinsFieldsInOrder() {
        type(invite, "ab12cd34");
        type(phone, PHONE);
        type(code, "123456");
        // Bracketing the call in whole seconds shows that the time field is the current time in
        // seconds; the invite appears upper-cased in the signed text.
        long before = System.currentTimeMillis() / 1000;
        String text = activity.getSignMsg();
        long after = System.currentTimeMillis() / 1000;
        String head = "invite_code=AB12CD34&phone=13812345678&send_code=123456&time=";
        assertTrue(text, text.startsWith(head));
        long time = Long.parseLong(text.substring(head.length()));
        assertTrue(before <= time && time <= after);
    }
}
