/*
 * Builds wifi scans, GPS fixes, sensor readings, track segments and beacon advertisements by hand
 * and compares their toString lines with exact expected text. A German default locale is set
 * before every test, so any locale-dependent number formatting would show up as commas. The static
 * ScanRecord.timeOffset is set by tests and zeroed afterwards along with the locale, because both
 * are process-wide and would leak into other tests. The bytes helper turns hex text into the
 * advertisement payloads that parseBeacon reads.
 */
package com.baidu.wifiblecollector.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.wifiblecollector.net.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** The line formats written to the wifi/ble/sensor/paths files, and the beacon parser. */
@RunWith(RobolectricTestRunner.class)
public class ModelFormatTest {

    /** A real iBeacon advertisement: flags, then Apple's 0x4C00 0x0215 frame, uuid, major, minor, tx power. */
    public static byte[] ibeacon() {
        return bytes("0201061AFF4C000215FDA50693A4E24FB1AFCFC6EB0764782527114CB9C5");
    }

    /**
     * Two hex digits make one byte, and an odd trailing digit is dropped because the length is
     * halved with integer division. parseInt yields 0 to 255, and the cast wraps values above 127
     * to negatives, so "FF" becomes -1.
     */
    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private final Locale locale = Locale.getDefault();

    /** The lines keep their decimal points where the device's language writes a comma. */
    @Before
    public void commaLocale() {
        Locale.setDefault(Locale.GERMANY);
    }

    @After
    public void resetOffset() {
        // timeOffset is static, so a nonzero value left here would shift the times in every later
        // test.
        ScanRecord.timeOffset = 0;
        Locale.setDefault(locale);
    }

    @Test
    public void scanRecordLineSortsSignalsAndShiftsTime() {
        ScanRecord.timeOffset = 1000;
        WifiSignal weak = new WifiSignal("AA:BB:CC:DD:EE:01", -80, " cafe ");
        weak.flags = 2412;
        WifiSignal strong = new WifiSignal("AA:BB:CC:DD:EE:02", -40, null);
        // The weak signal at -80 goes in before the strong one at -40, yet the line lists the
        // strong one first, so signals are sorted strongest first. Each rssi is written without
        // its sign, the MAC is lowercased without colons, the SSID is trimmed with null becoming
        // empty, and flags default to 0.
        ScanRecord r = new ScanRecord(new ArrayList<WifiSignal>(Arrays.asList(weak, strong)), 5000L);
        r.floor = "F1";
        r.longitude = 116.3;
        r.latitude = 39.9;
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(6000L));
        // The time is 5000 plus the offset 1000, giving 6000 both as the formatted date and as the
        // last field. Floor "F1" appears lowercased after a prefix, and the coordinates keep six
        // decimals with a point despite the German locale.
        assertEquals(DeviceUtils.deviceId + "\t" + DeviceUtils.deviceModel + "\t"
                + "aabbccddee02;40;;0|aabbccddee01;80;cafe;2412|"
                + "\ttestbldg_f1\t116.300000\t39.900000\t" + date + "\tnull\t6000\n", r.toString());
        assertEquals(6000L, r.getTime());
    }

    @Test
    public void gpsAndSensorLines() {
        ScanRecord.timeOffset = 1000;
        GpsSample g = new GpsSample();
        g.setLongitude(116.1234567);
        g.setLatitude(39.9);
        g.setAltitude(12.34);
        g.setAzimuth(1.234);
        g.setPitch(2);
        g.setRoll(-3.457);
        g.setSource(7);
        g.setTime(5000L);
        // Longitude and latitude get six decimals, altitude one, and azimuth, pitch and roll two,
        // so -3.457 rounds to -3.46. The source is a plain integer, and the time again gains the
        // 1000 offset.
        assertEquals("gps\t116.123457,39.900000,12.3,1.23,2.00,-3.46,7\t6000", g.toString());
        g.setTag("1.00:2.00:30.00:12|");
        // Once a tag is set, it is appended as a further comma-separated field before the tab and
        // time.
        assertEquals("gps\t116.123457,39.900000,12.3,1.23,2.00,-3.46,7,1.00:2.00:30.00:12|\t6000", g.toString());

        float[] values = {1.5f, -2.25f};
        SensorReading s = new SensorReading("android.sensor.gyroscope", values, 6000L, 123456789L);
        // Changing the caller's array after construction does not alter the line, so the reading
        // keeps its own copy of the values.
        values[0] = 9;
        // The "android.sensor." prefix is dropped from the type and the values get six decimals.
        // The fourth constructor argument closes the value list, and the time 6000 is printed as
        // given, with no offset added even though timeOffset is 1000.
        assertEquals("gyroscope\t1.500000,-2.250000,123456789\t6000", s.toString());
        // A reading with no values produces an empty string rather than a line.
        assertEquals("", new SensorReading("android.sensor.light", new float[0], 1L, 2L).toString());
    }

    @Test
    public void trackSegmentParsesLonLatAndJudgesSpeedPerSecond() {
        String line = "s1,116.000000,40.000000,1000,116.000000,40.000100,2000";
        // Fields are the id, then the start's longitude, latitude and time in milliseconds, then
        // the same three for the end.
        TrackSegment s = new TrackSegment(line);
        assertEquals("s1", s.id);
        assertEquals(40.0, s.from.latitude, 0);
        assertEquals(116.0, s.from.longitude, 0);
        assertEquals(40.0001, s.to.latitude, 0);
        assertEquals(1000L, s.startTime);
        assertEquals(2000L, s.endTime);
        // toString rebuilds the input line exactly, six decimals included.
        assertEquals(line, s.toString());
        // A line with fewer than seven fields leaves the segment unparsed, as its null id shows.
        assertNull(new TrackSegment("s1,116,40,1000").id);

        // 11.1 m: in 1 s plausible, in 0.5 s (22 m/s) not; no time or negative time is not.
        assertTrue(s.isPlausibleSpeed());
        assertFalse(new TrackSegment("s2,116,40,1000,116,40.0001,1500").isPlausibleSpeed());
        assertFalse(new TrackSegment("s3,116,40,1000,116,40.0001,1000").isPlausibleSpeed());
        assertFalse(new TrackSegment("s4,116,40,2000,116,40.0001,1000").isPlausibleSpeed());
    }

    @Test
    public void parseBeaconReadsAdvertisements() {
        // The rssi -59 is stored and printed as 59, and the uuid comes out as uppercase hex.
        IbeaconSignal b = IbeaconSignal.parseBeacon(ibeacon(), -59, "C8:FD:19:00:00:01", "b1");
        assertEquals("FDA50693A4E24FB1AFCFC6EB07647825", b.uuid);
        assertEquals("c8fd19000001;59;b1;0|", b.toString());
        // toKey is the MAC and rssi part of the line, without the name and the trailing flag
        // field.
        assertEquals("c8fd19000001;59;", b.toKey());

        // Not an iBeacon (Eddystone-UID): still recorded as a BLE device.
        IbeaconSignal other = IbeaconSignal.parseBeacon(
                bytes("0201060303AAFE1716AAFE00E800112233445566778899AABBCCDDEEFF0000"), -70, "C8:FD:19:00:00:02", null);
        // A null name gives an empty name field.
        assertEquals("c8fd19000002;70;;0|", other.toString());

        // Too short for a uuid (26 bytes): recorded without one.
        IbeaconSignal shortOne = IbeaconSignal.parseBeacon(Arrays.copyOf(ibeacon(), 26), -80, "C8:FD:19:00:00:03", "b3");
        assertNull(shortOne.uuid);
        assertEquals(80, shortOne.rssi);

        // A positive rssi or a null MAC makes parseBeacon return null instead of a record.
        assertNull(IbeaconSignal.parseBeacon(ibeacon(), 5, "C8:FD:19:00:00:01", "b1"));
        assertNull(IbeaconSignal.parseBeacon(ibeacon(), -59, null, "b1"));
    }
}
