/*
 * Process-wide singleton around the location client. init stores the context; start builds and
 * configures the client on first use and asks for fixes; stop pauses them; release discards both
 * the client and the last fix. Each fix replaces one volatile LatLng, which getLocation returns to
 * any thread. start does nothing until init has run.
 */
package com.baidu.wifiblecollector.net;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;

/**
 * App-wide state that lives as long as the process: while started it keeps the user's last
 * position from the location SDK, which the building search sends.
 */
public class AppLifecycle {

    private static AppLifecycle instance = null;

    private Context context;
    private LocationClient locationClient = null;
    private boolean started = false;
    // 最近一次定位结果，首次定位前为null
    private volatile LatLng location = null;

    public static AppLifecycle getInstance() {
        if (instance == null) {
            instance = new AppLifecycle();
        }
        return instance;
    }

    private AppLifecycle() {
    }

    /**
     * Called once from MyApplication.onCreate with the application context.
     */
    public void init(Context context) {
        this.context = context;
    }

    /**
     * Starts locating. Does nothing before init or while already started.
     */
    public void start() {
        if (context == null || started) {
            return;
        }
        // The client and its options are made once and reused across stop and start; only release
        // clears it, so the next start builds a new one.
        if (locationClient == null) {
            locationClient = new LocationClient(context);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            option.setProdName("WifiBleCollector");
            option.setOpenGps(true);
            // Fixes come in the bd09ll coordinate type, so the stored LatLng uses that type too.
            option.setCoorType("bd09ll");
            // Asks for a new fix every 1000 ms while started.
            option.setScanSpan(1000);
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(locationListener);
        }
        locationClient.start();
        started = true;
    }

    /**
     * Stops locating. The last position is kept.
     */
    public void stop() {
        if (locationClient == null || !started) {
            return;
        }
        locationClient.stop();
        started = false;
    }

    /**
     * Stops locating and drops the client and the last position, before the process quits.
     */
    public void release() {
        stop();
        // Cleared after stop, so the next start creates and configures a fresh client.
        locationClient = null;
        location = null;
    }

    /**
     * A saved login means the app is in use without passing the login screen, which would
     * otherwise have started locating.
     */
    public void onLoginRestored() {
        start();
    }

    public LatLng getLocation() {
        return location;
    }

    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null fix leaves the previous position in place.
            if (bdLocation == null) {
                return;
            }
            // A new object for each fix, so a reader on another thread never sees a latitude from
            // one fix paired with a longitude from another.
            location = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        }
    };
}
