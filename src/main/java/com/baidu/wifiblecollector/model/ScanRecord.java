/*
 * One Wi-Fi or beacon scan, sorted by signal strength and labelled with place and coordinates,
 * serialised as one tab-separated line. The static timeOffset, also read by GpsSample, is added
 * once at construction, so it must be set before records are built for it to take effect.
 */
package com.baidu.wifiblecollector.model;

import com.baidu.wifiblecollector.net.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScanRecord
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private long time;
    public List<WifiSignal> signals;
    public String floor;
    public String building = "testbldg";
    public String label;
    public static long timeOffset = 0;
    public double longitude;
    public double latitude;

    public ScanRecord (List<WifiSignal> signals, long time)
    {
        this.signals = signals;
        this.time = time + timeOffset;
        this.floor = "UKN";
        this.latitude = -1;
        this.longitude = -1;
        // Sorts the caller's list in place by absolute rssi ascending, so -45 comes before -80,
        // i.e. strongest first.
        sortSignals();
    }

    private void sortSignals()
    {
        Collections.sort(this.signals);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(DeviceUtils.deviceId).append("\t");
        sb.append(DeviceUtils.deviceModel).append("\t");
        for (WifiSignal signal : signals)
        {
            sb.append(signal.toString());
        }
        // The place field joins building and lower-cased floor, giving testbldg_ukn by default.
        sb.append("\t").append(building).append("_").append(floor.toLowerCase()).append("\t");
        sb.append(String.format(Locale.US, "%.6f\t%.6f\t", longitude, latitude));
        // The time is written twice: formatted in the device's default time zone and as raw
        // milliseconds.
        sb.append(dateFormat.format(new Date(time))).append("\tnull\t").append(time).append("\n");
        return sb.toString();
    }

    public long getTime()
    {
        return time;
    }

}
