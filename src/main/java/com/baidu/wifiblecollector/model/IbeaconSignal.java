/*
 * Turns a Bluetooth scan result into a beacon signal keyed by its address, and pulls a 16-byte
 * identifier from the raw advertisement as uppercase hex when the record is long enough. Equality
 * and hashing use only the normalised address from WifiSignal, so a set or map keeps one entry per
 * device whatever its signal strength.
 */
package com.baidu.wifiblecollector.model;

import java.util.Arrays;

public class IbeaconSignal extends WifiSignal
{
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    protected IbeaconSignal (String mac, int rssi, String ssid)
    {
        super(mac, rssi, ssid);
    }

    public String description;
    public String category;
    public String uuid;
    public Double distance = null;

    public static IbeaconSignal parseBeacon (byte[] scanRecord, int rssi, String deviceAddress, String deviceName)
    {
        IbeaconSignal beacon = null;
        // The reading arrives negative and is stored negated, so -70 becomes 70, while a positive
        // reading yields null instead of a beacon.
        if (deviceAddress != null && -rssi >= 0)
        {
            beacon = new IbeaconSignal(deviceAddress, -rssi, deviceName);
            beacon.ssid = deviceName;
            // Bytes 9 through 24 become 32 hex characters; a record of 26 bytes or fewer leaves
            // uuid null.
            if (scanRecord.length > 26)
            {
                beacon.uuid = toHex(Arrays.copyOfRange(scanRecord, 9, 25));
            }
            return beacon;
        }
        else
        {
            return null;
        }

    }

    public static String toHex (final byte[] bytes)
    {
        char[] buf = new char[2 * bytes.length];

        for (int i = 0; i < bytes.length; i++ )
        {
            // Masking with 0xFF maps negative bytes into 0..255 before the high and low nibble are
            // looked up, e.g. byte -1 gives 255, written FF.
            int v = bytes[i] & 0xFF;
            buf[2 * i] = HEX_DIGITS[v >>> 4];
            buf[2 * i + 1] = HEX_DIGITS[v & 0xF];
        }

        return new String(buf);
    }

    public String toKey()
    {
        return mac + ";" + this.rssi + ";";
    }

    public String getMac()
    {
        return this.mac;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof IbeaconSignal)
        {
            return (((IbeaconSignal)other).getMac().equals(this.getMac()));
        }
        return false;
    }
    @Override
    public int hashCode()
    {
        return mac.hashCode();
    }
}
