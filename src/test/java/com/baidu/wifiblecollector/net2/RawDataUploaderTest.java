/*
 * Runs RawDataUploader against the test HTTP server on a temporary building folder and checks its
 * two callbacks in order. The first reports the count of distinct devices from the wifi file
 * names; the second reports the server's reply to the zipped upload or a failure message. A second
 * test zips a folder straight through ZipUtil to show which files are packed and how entry names
 * are rooted. Each upload runs on its own thread, so the helper polls for the callbacks.
 */
package com.baidu.wifiblecollector.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.wifiblecollector.TestServer;

import stubs.server.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** RawDataUploader's device count and its two reports, and ZipUtil's choice of files. */
public class RawDataUploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Uploads dir for building B1001 and returns the callbacks as "result:msg". */
    private static List<String> upload(File dir, String guid) throws InterruptedException {
        // Callbacks arrive on the uploader's thread while this thread reads the list, hence a
        // thread-safe list.
        List<String> results = new CopyOnWriteArrayList<>();
        new RawDataUploader(dir.getPath(), "B1001", "13812345678", guid, "ABCD1234",
                (result, msg) -> results.add(result + ":" + msg)).start();
        // Polls every 20 ms for up to 10 s until both reports are in. On timeout it returns what
        // it has, and a later get(1) then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return results;
    }

    private static File files(File dir, String... names) throws Exception {
        for (String name : names) {
            new File(dir, name).getParentFile().mkdirs();
            // Names starting with 3_ get an empty file; every other file holds its own name as
            // content, so it is never empty.
            Files.write(new File(dir, name).toPath(), name.startsWith("3_") ? new byte[0] : name.getBytes());
        }
        return dir;
    }

    @Test
    public void countsDevicesThenReportsTheUpload() throws Exception {
        StubServer server = TestServer.start();
        try {
            File dir = files(tmp.newFolder("B1001"), "1_Xiaomi_M1_wifi.txt", "2_Xiaomi_M1_wifi.txt",
                    "3_Huawei_P9_wifi.txt", "4_Oppo_R9_ble.txt", "x_wifi.txt");
            // devices by name parts 2 and 3 of the _wifi files, the empty one too; short names skipped
            List<String> results = upload(dir, "6f1c2a9e-3d4b-4e51-9a07-1b2c3d4e5f60");
            // 1_ and 2_ share parts 2 and 3 and count once, and 3_ adds a second device. The _ble
            // file is not a wifi file and x_wifi.txt has too few parts, giving 2.
            assertEquals("true:设备数量：2", results.get(0));
            assertTrue(results.get(1), results.get(1).startsWith("true:{\"status\":0"));
            // The reply lists entries under the raw/ root, so the _ble file is uploaded even
            // though it is not counted.
            assertTrue(results.get(1), results.get(1).contains("raw/4_Oppo_R9_ble.txt"));
            // empty files are deleted before zipping
            assertFalse(results.get(1), results.get(1).contains("3_Huawei") || new File(dir, "3_Huawei_P9_wifi.txt").exists());

            // a guid the server does not know: the HTTP error is the second report
            assertEquals("false:异常", upload(dir, "wrong").get(1));
            // no such folder: nothing counted, no zip
            assertEquals(Arrays.asList("true:设备数量：0", "false:生成压缩包失败，请检查文件名是否匹配"),
                    upload(new File(dir, "none"), "g"));
        } finally {
            server.stop();
        }
    }

    private static String entries(File zip) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            return file.stream().map(ZipEntry::getName).sorted().collect(Collectors.joining(","));
        }
    }

    @Test
    public void zipTakesTopLevelTxtFilesAndWholeSubfolders() throws Exception {
        File dir = files(tmp.newFolder("data"), "a_wifi.txt", "old.zip", "notes.log", "sub/x.bin", "sub/deep/y.txt");
        File zip = new File(tmp.getRoot(), "out.zip");
        assertTrue(ZipUtil.zipDirectoryToFile(dir.getPath(), zip.getPath(), "raw"));
        // old.zip and notes.log are left out because only .txt files are taken at the top level,
        // while sub is packed whole whatever the extensions.
        assertEquals("raw/a_wifi.txt,raw/sub/deep/y.txt,raw/sub/x.bin", entries(zip));
        // without a root folder the entries start at the archive root
        assertTrue(ZipUtil.zipDirectoryToFile(dir.getPath(), zip.getPath(), null));
        assertEquals("a_wifi.txt,sub/deep/y.txt,sub/x.bin", entries(zip));
        // A missing source folder gives false.
        assertFalse(ZipUtil.zipDirectoryToFile(new File(dir, "none").getPath(), zip.getPath(), "raw"));
    }
}
