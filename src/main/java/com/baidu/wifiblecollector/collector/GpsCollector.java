/*
 * Tracks GPS location and satellite status through two Android listeners and emits a GpsSample
 * every 2 seconds while a recent fix is available. LocationChangeHandler stores the latest
 * Location and its arrival time, and GpsStatusHandler recounts the satellites used in the fix on
 * each status event and builds a pipe-separated satellite string. A Handler task created in
 * start() reads this shared state through isFixAvailable(), hands a sample to the FixListener and
 * clears the satellite string. The running flag makes repeated start() or stop() calls no-ops, and
 * start() needs a thread with a Looper because it creates a Handler there.
 */
package com.baidu.wifiblecollector.collector;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.baidu.wifiblecollector.model.GpsSample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GpsCollector {

    /**
     * Created lazily by getInstance; the Context from the first call is the one kept.
     */
    private static GpsCollector instance = null;

    private Context context;
    private FixListener fixListener;
    private LocationManager locationManager = null;
    private LocationChangeHandler locationListener = null;
    private GpsStatusHandler gpsStatusListener = null;
    /**
     * Satellites used in the fix at the latest accepted status event, reset to 0 when GPS stops;
     * read by hasValidFix and copied into each sample.
     */
    private int satelliteCount = 0;
    private Handler handler;
    private Runnable pollTask;
    /**
     * Wall-clock millis of the last location callback; isFixAvailable rejects fixes older than 10
     * seconds.
     */
    private long lastFixTime = 0;
    private Location location;
    private boolean fixed = false;
    private int usedSatellites = 0;
    private long lastUnavailableTime = 0;
    /**
     * Set by TEMPORARILY_UNAVAILABLE together with lastUnavailableTime to open a 3 second grace
     * window in isFixAvailable.
     */
    private boolean unavailable = false;
    private GpsStatus gpsStatus;
    private int fieldCount;
    /**
     * Rebuilt on every satellite status event, keyed by SNR divided by 5 and rounded.
     */
    private HashMap<Integer, List<GpsSatellite>> satellitesByRound;
    private int highSnrCount;
    /**
     * One "azimuth:elevation:snr:prn|" entry per satellite used in the fix; the empty string means
     * there is nothing to attach.
     */
    private String satelliteInfo =  "";
    private boolean running = false;

    public static GpsCollector getInstance(Context context) {
        if (instance == null) {
            instance = new GpsCollector(context);
        }
        return instance;
    }

    private GpsCollector(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsStatusListener = new GpsStatusHandler();
        locationListener = new LocationChangeHandler();
    }

    // Groups a satellite by its rounded SNR when signal and elevation are usable.
    private String collectSatellite(GpsSatellite satellite,
                                    HashMap<Integer, List<GpsSatellite>> satellitesByRound) {
        int azimuth = (int) Math.floor(satellite.getAzimuth() / 6);
        float elevation = satellite.getElevation();
        int elevationMap = (int) Math.floor(elevation / 1.5);
        float snr = satellite.getSnr();
        // Math.round rounds halves up, so SNR 37.4 gives key 7 and SNR 12.5 gives 2.5, which
        // becomes key 3.
        int snrRound = Math.round(snr / 5.0f);
        int prn = satellite.getPrn();
        if (prn >= 65) {
            prn = prn - (64 - 32);
        }
        // Satellites with SNR below 10 or elevation below 1 degree are neither grouped nor counted
        // in fieldCount.
        if (!(snr >= 10 && elevation >= 1)) {
            return null;
        }
        List<GpsSatellite> roundSatellites = satellitesByRound.get(snrRound);
        if (roundSatellites == null)
            roundSatellites = new ArrayList<GpsSatellite>();
        roundSatellites.add(satellite);
        // The put is what stores a newly created list; for an existing list it writes the same
        // reference back.
        satellitesByRound.put(snrRound, roundSatellites);
        fieldCount++;
        return null;
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    private void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Only the listeners and the poll task are removed; location, fixed and the satellite counts
     * keep their last values until the next start.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        } catch (UnsupportedOperationException e) {
            // Platforms without the GpsStatus API (API 31+ hosts): only satellite tags are lost.
        }
        locationManager.removeUpdates(locationListener);
        if (handler != null && pollTask != null) {
            handler.removeCallbacks(pollTask);
        }
    }

    public void start(FixListener fixListener) {
        if (running) {
            return;
        }
        running = true;
        this.fixListener = fixListener;
        try {
            locationManager.addGpsStatusListener(gpsStatusListener);
        } catch (UnsupportedOperationException e) {
            // Platforms without the GpsStatus API (API 31+ hosts): only satellite tags are lost.
        }
        // Asks the GPS provider for updates no more often than every 2000 ms or 1 metre; callbacks
        // arrive on the calling thread's Looper.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000,
                1,
                locationListener
        );
        // A fresh Handler on each start binds the poll loop to the thread that called start().
        handler = new Handler();
        pollTask = new Runnable() {
            @Override
            public void run() {
                // Ends the loop if a run still executes after stop() cleared the flag.
                if (!running) {
                    return;
                }
                if (isFixAvailable()) {
                    GpsSample sample = new GpsSample();
                    // Fields are filled as mapped here: accuracy goes to roll, speed to pitch,
                    // bearing to azimuth and the used-satellite count to source.
                    sample.setRoll(location.getAccuracy());
                    sample.setPitch(location.getSpeed());
                    sample.setLatitude(location.getLatitude());
                    sample.setLongitude(location.getLongitude());
                    sample.setAltitude(location.getAltitude());
                    sample.setAzimuth(location.getBearing());
                    sample.setSource(satelliteCount);
                    if (!satelliteInfo.equals("")) {
                        sample.setTag(satelliteInfo);
                    }
                    if (fixListener != null) {
                        fixListener.onFix(sample);
                    }
                    // Cleared after each emitted sample, so a satellite string is attached at most
                    // once until the next status event rebuilds it.
                    satelliteInfo = "";
                }
                // Rescheduled whether or not a sample was sent, so polling continues every 2
                // seconds until stop().
                handler.postDelayed(this, 2000);
            }
        };
        handler.postDelayed(pollTask, 2000);
    }

    /**
     * Zero latitude or longitude counts as no fix. Otherwise more than 2 satellites are needed,
     * either from the status count or from the location extras, where a missing "satellites" key
     * defaults to 3 and passes. If getExtras() returns null, the inner catch falls back to the
     * coordinate check, which is already true there, so the fix is accepted.
     */
    public boolean hasValidFix() {
        try {
            if (location == null) return false;
            if (location.getLatitude() == 0.0d || location.getLongitude() == 0.0d)
                return false;
            try {
                if (satelliteCount > 2 || location.getExtras().getInt("satellites", 3) > 2)
                    return true;
                return false;
            } catch (Exception e) {
                return (location != null
                        && location.getLatitude() != 0.0d
                        && location.getLongitude() != 0.0d);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The order matters: a valid fix within 10 seconds is required first. Then a
     * TEMPORARILY_UNAVAILABLE report less than 3 seconds old still returns true even though fixed
     * was cleared. For example, a location at t-4 s and an unavailable report at t give true at
     * t+2 s but false at t+3.5 s.
     */
    public boolean isFixAvailable() {
        if (!hasValidFix())
            return false;
        if (System.currentTimeMillis() - lastFixTime > 10000)
            return false;

        long now = System.currentTimeMillis();
        if (unavailable && now - lastUnavailableTime < 3000)
            return true;

        return fixed;
    }

    /**
     * Called from the poll task on the thread that called start().
     */
    public interface FixListener {
        public void onFix(GpsSample gpsSample);
    }

    private class GpsStatusHandler implements GpsStatus.Listener, GpsStatus.NmeaListener {

        /**
         * Time of the last status event that had satellites in use, or of the last empty event
         * that was accepted.
         */
        private long lastFixMillis = 0L;

        private GpsStatusHandler() {}

        @Override
        public void onGpsStatusChanged(int event) {
            if (locationManager == null)
                return;
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (!running) {
                        return;
                    }
                    try {
                        // The GpsStatus object is created on the first event and refilled in place
                        // afterwards.
                        if (gpsStatus == null)
                            gpsStatus = locationManager.getGpsStatus(null);
                        else
                            locationManager.getGpsStatus(gpsStatus);

                        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                        Iterator<GpsSatellite> iter = satellites.iterator();
                        int count = 0;
                        int sat_count = 0;
                        // Reset per event so the counters, groups and string describe only this
                        // event.
                        fieldCount = 0;
                        highSnrCount = 0;
                        satellitesByRound = new HashMap<Integer, List<GpsSatellite>>();
                        satelliteInfo = "";
                        while (iter.hasNext()) {
                            GpsSatellite satellite = iter.next();
                            if (satellite.usedInFix()) {
                                count++;
                                // Locale.US keeps a dot as the decimal separator, giving entries
                                // such as "123.00:45.50:38.20:12|".
                                satelliteInfo += String.format(Locale.US, "%.2f:%.2f:%.2f:%d|",
                                        satellite.getAzimuth(), satellite.getElevation(),
                                        satellite.getSnr(), satellite.getPrn());

                                if (satellite.getPrn() <= 32) {
                                    sat_count++;
                                }

                                if (satellite.getSnr() >= 20) {
                                    highSnrCount++;
                                }
                                collectSatellite(satellite, satellitesByRound);
                            }
                        }
                        // usedSatellites keeps its previous value on events with no used satellite
                        // of PRN 32 or below.
                        if (sat_count > 0)
                            usedSatellites = sat_count;

                        if (count > 0) {
                            lastFixMillis = System.currentTimeMillis();
                            satelliteCount = count;
                        } else {
                            // An event with no satellites in use zeroes satelliteCount only when
                            // more than 100 ms have passed since lastFixMillis; because that
                            // starts at 0, the first such event always does.
                            if (System.currentTimeMillis() - lastFixMillis > 100) {
                                lastFixMillis = System.currentTimeMillis();
                                satelliteCount = count;
                            } else {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // The stack trace is printed and the event is dropped, leaving the earlier
                        // counts in place.
                        e.printStackTrace();
                    }
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    // Clearing the location makes hasValidFix false until the next location
                    // callback.
                    setLocation(null);
                    setFixed(false);
                    satelliteCount = 0;
                    break;
            }
        }

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
        }
    }


    private class LocationChangeHandler implements LocationListener {

        private LocationChangeHandler() {
        }

        public void onLocationChanged(Location location) {
            lastFixTime = System.currentTimeMillis();
            // Any delivered location counts as a fix and closes the unavailable grace window.
            setFixed(true);
            setLocation(location);
            unavailable = false;
        }

        @Override
        public void onProviderDisabled(String provider) {
            setLocation(null);
            setFixed(false);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // OUT_OF_SERVICE drops the location, and TEMPORARILY_UNAVAILABLE keeps it but opens
            // the 3 second window. AVAILABLE only closes the window, so fixed stays false until
            // the next location arrives.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    setLocation(null);
                    setFixed(false);
                    Log.d("GPS", "gps status OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    lastUnavailableTime = System.currentTimeMillis();
                    unavailable = true;
                    setFixed(false);
                    Log.d("GPS", "gps status TEMPORARILY_UNAVAILABLE");
                    break;
                case LocationProvider.AVAILABLE:
                    unavailable = false;
                    Log.d("GPS", "gps status AVAILABLE");
                    break;
                default:
                    break;
            }
        }
    }
}
