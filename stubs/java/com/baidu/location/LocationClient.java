// Stand-in for the Baidu location SDK's LocationClient, which no registry serves: it asks
// Android's LocationManager for fixes (network provider, plus GPS when the option opens it) at the
// option's scan span and hands each one to the registered listeners as a BDLocation.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation bdLocation = new BDLocation(location);
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(bdLocation);
            }
        }
    };

    public LocationClient(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        List<String> providers = new ArrayList<String>();
        providers.add(LocationManager.NETWORK_PROVIDER);
        if (option.isOpenGps()) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        List<String> available = locationManager.getAllProviders();
        // A scan span of 0 or less becomes 0 here and asks for continuous updates, unlike the
        // Baidu SDK, where a span under 1000 ms locates only once.
        long minTime = Math.max(0, option.getScanSpan());
        try {
            for (String provider : providers) {
                if (available.contains(provider)) {
                    locationManager.requestLocationUpdates(provider, minTime, 0f,
                            systemListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // Location permission not granted: no fixes are delivered.
            Log.w(TAG, "no location permission", e);
        }
    }

    public void stop() {
        locationManager.removeUpdates(systemListener);
    }

    // Indoor positioning has no Android counterpart; the stand-in keeps to the providers above.
    public void startIndoorMode() {
    }

    public void stopIndoorMode() {
    }
}
