/*
 * Captures one sensor event with its own copy of the values and renders it as a tab-separated line
 * of short sensor name, comma-joined values plus elapsed time, and timestamp.
 */
package com.baidu.wifiblecollector.model;

import java.util.Locale;

public class SensorReading
{
    public long timestamp;
    public String sensorName;
    public float values[];
    public long elapsedTime;

    public SensorReading (String sensorName, float[] values, long timestamp, long elapsedTime)
    {
        this.timestamp = timestamp;
        this.sensorName = sensorName;
        // Cloning keeps later changes to the caller's array out of this reading; a null array
        // throws here.
        this.values = values.clone();
        this.elapsedTime = elapsedTime;
    }

    @Override
    public String toString()
    {
        // An empty values array yields an empty string rather than a line with no values.
        if (values == null || values.length == 0)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Strips the android.sensor. prefix, e.g. android.sensor.accelerometer becomes
        // accelerometer.
        sb.append(this.sensorName.replaceAll("android.sensor.", "")).append("\t");
        sb.append(String.format(Locale.US, "%.6f", values[0]));

        for (int i = 1; i < values.length; i++ )
        {
            sb.append(",").append(String.format(Locale.US, "%.6f", values[i]));
        }
        sb.append(",").append(elapsedTime).append("\t").append(this.timestamp);
        return sb.toString();
    }
}
