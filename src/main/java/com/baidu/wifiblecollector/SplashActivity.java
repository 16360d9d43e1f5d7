/*
 * Routes the launch screen. A stored non-empty token sends the user to MarketListActivity and
 * tells AppLifecycle the login was restored; otherwise the user goes to LoginActivity. Routing
 * runs in onResume and the splash finishes right after, so it never stays on the back stack.
 */
package com.baidu.wifiblecollector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.baidu.wifiblecollector.login.LoginActivity;
import com.baidu.wifiblecollector.net.AppLifecycle;
import com.baidu.wifiblecollector.net.SharedPrefsUtil;

public class SplashActivity extends AppCompatActivity {

    private void routeToNextScreen() {
        // Reads "token" with "" as the default, so a missing preference counts as logged out.
        String token = (String)SharedPrefsUtil.getPreference(getApplicationContext(), "token", "");
        if (token != null && !token.isEmpty()) {
            Intent i = new Intent(getApplicationContext(), MarketListActivity.class);
            startActivity(i);
            AppLifecycle.getInstance().onLoginRestored();
        } else {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.LaunchScreenTheme);
    }

    @Override
    protected void onResume() {
        super.onResume();
        routeToNextScreen();
        finish();
    }
}
