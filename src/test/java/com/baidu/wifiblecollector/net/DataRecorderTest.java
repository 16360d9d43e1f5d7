/*
 * Round-trips files through DataRecorder's static methods. Path segments are appended and saved
 * per user and building, temporary point lists are saved and deleted per building, and the
 * time-sync file is read back and mirrored into a building's folder. Each test calls initDataDir
 * before touching path files. Exact lines are compared, so both the write format and the read
 * filter are pinned here.
 */
package com.baidu.wifiblecollector.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.baidu.mapapi.model.LatLng;
import com.baidu.wifiblecollector.model.TrackSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What DataRecorder writes is what it reads back. */
@RunWith(RobolectricTestRunner.class)
public class DataRecorderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Turns segments back into their source lines, so lists can be compared with the strings that
     * built them.
     */
    private static List<String> lines(List<TrackSegment> segments) {
        List<String> out = new ArrayList<String>();
        for (TrackSegment s : segments) {
            out.add(s.toString());
        }
        return out;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pathsAreReadBackPlausibleOnly() {
        DataRecorder.initDataDir("B1");
        String walk = "a,116.000000,40.000000,1000,116.000000,40.000100,3000";
        // This segment moves 0.01 degrees of latitude, roughly 1.1 km, in 1 s. loadPaths drops it
        // while keeping both walks of about 11 m in 2 s.
        String jump = "b,116.000000,40.000000,1000,116.000000,40.010000,2000";
        String walk2 = "c,116.000000,40.000100,3000,116.000100,40.000100,5000";
        DataRecorder.appendPath("u", "B1", new TrackSegment(walk));
        DataRecorder.appendPath("u", "B1", new TrackSegment(jump));
        DataRecorder.appendPath("u", "B1", new TrackSegment(walk2));
        // appendPath writes every segment, including the jump; the filter acts only when reading
        // back.
        assertEquals(Arrays.asList(walk, walk2), lines(DataRecorder.loadPaths("u", "B1")));

        // savePaths replaces the file with both lists in order.
        DataRecorder.savePaths("u", "B1", Collections.singletonList(new TrackSegment(walk2)),
                Collections.singletonList(new TrackSegment(walk)));
        // The first list's lines come before the second's, and the earlier three lines are gone.
        assertEquals(Arrays.asList(walk2, walk), lines(DataRecorder.loadPaths("u", "B1")));
        // Paths of another building under the same user are kept apart.
        assertTrue(DataRecorder.loadPaths("u", "B2").isEmpty());
    }

    @Test
    public void tmpPathsSaveLoadDelete() {
        DataRecorder.initDataDir("B1");
        List<LatLng> points = Arrays.asList(new LatLng(40.123456, 116.654321), new LatLng(40.1, 116.2));
        DataRecorder.saveTmpPaths(context, "B1", points);
        Map<String, List<LatLng>> saved = DataRecorder.loadTmpPaths(context, "B1");
        assertEquals(1, saved.size());
        String name = saved.keySet().iterator().next();
        // The file name is the building lowercased, an underscore and 14 digits, then .txt.
        assertTrue(name, name.matches("b1_\\d{14}\\.txt"));
        // Coordinates with up to six decimals come back equal to the saved points.
        assertEquals(points, saved.get(name));
        assertTrue(DataRecorder.loadTmpPaths(context, "B2").isEmpty());

        // deleteTmpPath reports true once the file is removed, and the building then has no saved
        // lists.
        assertTrue(DataRecorder.deleteTmpPath(context, name));
        assertTrue(DataRecorder.loadTmpPaths(context, "B1").isEmpty());
    }

    @Test
    public void timeDiffIsSavedOnFreshStorageAndCopiedToTheDataFolder() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "IndoorMap/time_diff.txt");
        // The IndoorMap folder is absent at the start, so saveTimeDiff must create it itself.
        assertFalse(file.getParentFile().exists());
        DataRecorder.saveTimeDiff(context, 1234L, -56L, true);
        // loadTimeDiff returns the master flag as 1 or 0, then the sync time and the diff, in the
        // order of the file's three key:value lines.
        assertArrayEquals(new long[] {1, 1234, -56}, DataRecorder.loadTimeDiff(context));
        assertEquals("master:1\nsync_time:1234\ndiff:-56\n", read(file));

        // A second save rewrites the whole file rather than appending to it.
        DataRecorder.saveTimeDiff(context, 99L, 7L, false);
        assertArrayEquals(new long[] {0, 99, 7}, DataRecorder.loadTimeDiff(context));
        assertEquals("master:0\nsync_time:99\ndiff:7\n", read(file));

        // Opening the writers copies it into the building's folder, which is zipped and uploaded.
        DataRecorder.openWriters(context, "B1");
        DataRecorder.closeWriters();
        // The copy is named with the device id and matches the latest saved contents exactly.
        assertEquals(read(file), read(new File(file.getParentFile(), "B1/" + DeviceUtils.deviceId + "_time_diff.txt")));
    }
}
