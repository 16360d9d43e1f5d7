/*
 * Straight movement between two timed map points, read from and written to a seven-field comma
 * line in longitude-first order, with a check that its speed fits walking.
 */
package com.baidu.wifiblecollector.model;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.Locale;

/**
 * 轨迹段
 */
public class TrackSegment
{
    public String id;
    public LatLng from;
    public LatLng to;
    public long startTime;
    public long endTime;

    public TrackSegment(String record)
    {
        /*record format:
        id,from.lon,from.lat,from.time,to.lon,to.lat,to.time
         */

        String parts[] = record.split(",");
        // With fewer than seven fields the object keeps its defaults: id, from and to null and
        // both times zero.
        if (parts.length < 7)
        {
            return;
        }
        this.id = parts[0];
        // LatLng takes latitude first, so fields 2 and 1 are swapped from the text order; a
        // non-numeric field throws NumberFormatException.
        this.from = new LatLng(Double.valueOf(parts[2]),Double.valueOf(parts[1]));
        this.to = new LatLng(Double.valueOf(parts[5]),Double.valueOf(parts[4]));
        this.startTime = Long.valueOf(parts[3]);
        this.endTime = Long.valueOf(parts[6]);
    }

    public TrackSegment(String id, LatLng from, LatLng to, long startTime, long endTime )
    {
        this.id = id;
        this.from = from;
        this.to = to;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * 判断是否满足合理的行走速度[0,15]
     */
    public boolean isPlausibleSpeed()
    {
        // Distance divided by elapsed seconds, e.g. 30 over 10000 ms gives 3.0; equal times give
        // infinity or NaN and a reversed span a negative value, all of which fail the range check.
        double speed = DistanceUtil.getDistance(from, to) / ((double) (endTime - startTime) / 1000.0);
        return speed <= 15 && speed >= 0;
    }

    @Override
    public String toString() {
        // Fields come out in the order the String constructor reads them, so the result parses
        // back, with coordinates rounded to six decimals.
        return String.format(Locale.US, "%s,%.6f,%.6f,%d,%.6f,%.6f,%d", id,
                from.longitude, from.latitude, startTime,
                to.longitude, to.latitude, endTime);
    }
}
