/*
 * One access point reading with a normalised address, ordered by absolute rssi and serialised as a
 * semicolon-separated entry ending in a pipe.
 */
package com.baidu.wifiblecollector.model;

public class WifiSignal implements Comparable
{
    public String mac;
    public int rssi;
    public String ssid;
    public int flags;

    public WifiSignal (String mac, int rssi, String ssid)
    {
        // Colons go and letters are lower-cased, e.g. AA:BB:CC:00:11:22 becomes aabbcc001122; a
        // null mac throws.
        this.mac = mac.replaceAll(":", "").toLowerCase();
        this.rssi = rssi;
        this.ssid = ssid;
    }

    public int compareRssi (WifiSignal other)
    {
        return Math.abs(this.rssi) - Math.abs(other.rssi);
    }

    @Override
    public int compareTo (Object other)
    {
        return this.compareRssi((WifiSignal) other);
    }

    @Override
    public String toString()
    {
        if (ssid == null)
        {
            ssid = "";
        }
        return mac + ";" + Math.abs(this.rssi) + ";" + ssid.trim() + ";" + this.flags + "|";
    }
}
