/*
 * Checks application start-up and the device-id fallback. The first test confirms the singleton is
 * the Robolectric application with a cache path and a device id. It then builds SplashActivity
 * twice: with no saved token the splash starts LoginActivity, and once a token is stored it starts
 * MarketListActivity. The second test sets an Android ID and a WifiInfo whose MAC is either the
 * fixed value shown or null. In both cases DeviceUtils.getDeviceId must return the Android ID.
 */
package com.baidu.wifiblecollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.baidu.wifiblecollector.login.LoginActivity;
import com.baidu.wifiblecollector.net.DeviceUtils;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

/** The application starts and the launcher routes by the saved token. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensLoginWithoutTokenAndListWithOne() {
        MyApplication app = MyApplication.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertFalse(app.getCachePath().isEmpty());
        assertNotNull(DeviceUtils.deviceId);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // A second splash is built after storing the token, since the first has already started
        // its next activity.
        SharedPrefsUtil.putPreference(app, "token", "t1");
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MarketListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deviceIdIsTheAndroidIdWhereTheMacIsThePlaceholderOrMissing() {
        MyApplication app = MyApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        for (String mac : new String[] {"02:00:00:00:00:00", null}) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            Shadows.shadowOf(info).setMacAddress(mac);
            // Each pass installs a new connection info, so getDeviceId sees only that pass's MAC.
            Shadows.shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
            assertEquals("9774d56d682e549c", DeviceUtils.getDeviceId(app));
        }
    }
}
