/*
 * A single Robolectric test that drives the app and prints what it shows, rather than checking it.
 * run first calls pointAt to rewrite every server address before any activity is built. It then
 * builds either the launcher SplashActivity, following the activity it starts, or MainActivity
 * directly with a building extra. Finally it walks the reached screen's view tree and prints each
 * visible text or hint.
 */
package com.baidu.wifiblecollector;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.wifiblecollector.net2.ServerConfig;
import com.baidu.wifiblecollector.url.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: the host's part of start.sh. Robolectric has made MyApplication; this points the
 * server settings at the stand-in (-Dstub.url, -Dstub.socketPort), starts the launcher
 * SplashActivity (or, with -Dapp.start=main, MainActivity as an intent would) and prints the
 * screen it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() {
        // The system properties override the local defaults for the HTTP base and the socket port.
        pointAt(System.getProperty("stub.url", "http://127.0.0.1:8080"),
                Integer.parseInt(System.getProperty("stub.socketPort", "8741")));
        Activity screen;
        if ("main".equals(System.getProperty("app.start"))) {
            screen = Robolectric.buildActivity(MainActivity.class, new Intent()
                    .putExtra("building", System.getProperty("app.building", "demo"))).setup().get();
        } else {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Under Robolectric the splash screen's start request is only recorded, so the started
            // intent is read from its shadow and the target activity is built from that same
            // intent, keeping its extras.
            Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        // Running the work queued on the main looper lets the printed texts reflect what the
        // screen posted during setup.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView(), "  ");
    }

    /** Points every address in ServerUrls and ServerConfig at the given base, keeping each path. */
    static void pointAt(String base, int socketPort) {
        ServerUrls.sendCodeUrl = rebase(base, ServerUrls.sendCodeUrl);
        ServerUrls.loginUrl = rebase(base, ServerUrls.loginUrl);
        ServerUrls.logoutUrl = rebase(base, ServerUrls.logoutUrl);
        ServerUrls.indoorNaviUrl = rebase(base, ServerUrls.indoorNaviUrl);
        ServerUrls.versionCheckUrl = rebase(base, ServerUrls.versionCheckUrl);
        ServerUrls.guideVideoUrl = rebase(base, ServerUrls.guideVideoUrl);
        ServerConfig.baseUrl = rebase(base, ServerConfig.baseUrl);
        ServerConfig.port = socketPort;
    }

    private static String rebase(String base, String url) {
        return base + url.replaceFirst("^http://[^/]+", "");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class comes from the intent's component name, and a missing class becomes an
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view, String indent) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : "  (hint: " + text.getHint() + ")";
            // TextViews with neither text nor hint are left out, and the indent is passed down
            // unchanged, so the output is a flat list in tree order.
            if (text.getText().length() > 0 || hint.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + hint);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
