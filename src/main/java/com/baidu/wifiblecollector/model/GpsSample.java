/*
 * Holds one position fix with orientation angles and a source code, and renders it as a
 * tab-separated line tagged gps. The time is shifted by ScanRecord.timeOffset each time it is set,
 * including the current-time stamp the constructor takes, so whatever offset is in effect at that
 * moment is baked in.
 */
package com.baidu.wifiblecollector.model;

import java.util.Locale;

public class GpsSample
{
    private double longitude;
    private double latitude;
    private double altitude;
    private double roll;
    private double pitch;
    private double azimuth;
    private int source;
    private long time;
    private String tag;

    public GpsSample()
    {
        this.setTime(System.currentTimeMillis());        
    }
    
    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }
    public void setSource(int source)
    {
        this.source = source;
    }
    public void setTime(long time)
    {
        // The shared offset is added on every call, so passing in a time already read from this
        // sample's output would shift it twice.
        this.time = time + ScanRecord.timeOffset;
    }
    public void setTag(String tag)
    {
        this.tag = tag;
    }
    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }
    public void setAltitude(double altitude)
    {
        this.altitude = altitude;
    }

    public void setPitch(double pitch)
    {
        this.pitch = pitch;
    }

    public void setRoll(double roll)
    {
        this.roll = roll;
    }

    public void setAzimuth(double azimuth)
    {
        this.azimuth = azimuth;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("gps").append("\t");
        // Locale.US keeps the decimal separator a dot so the comma-separated fields stay
        // parseable, e.g. longitude 116.3 prints as 116.300000.
        sb.append(String.format(Locale.US, "%.6f,%.6f,%.1f,", longitude,latitude,altitude));
        sb.append(String.format(Locale.US, "%.2f,%.2f,%.2f,", azimuth, pitch, roll));
        sb.append(source);
        // A set tag becomes an eighth comma field after source; without it the line carries seven.
        if(tag != null)
        {
            sb.append(",").append(tag);
        }
        sb.append("\t").append(time);
        return sb.toString();
    }
}
