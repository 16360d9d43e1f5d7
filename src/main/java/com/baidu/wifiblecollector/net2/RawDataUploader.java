/*
 * Runs on its own thread to count collecting devices, drop empty files, zip the data directory and
 * post the archive with account fields as a multipart form. Progress and outcome go to the
 * optional ResultCallback: first a device count, then either a zip failure or, later on an OkHttp
 * worker thread, the server reply or a failure message. run returns as soon as the request is
 * queued, so the thread ends before the upload completes.
 */
package com.baidu.wifiblecollector.net2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RawDataUploader extends Thread
{
    private OkHttpClient client;
    private String directory;
    private String building;
    private String email;
    private String guid;
    private String inviteCode;
    private ResultCallback callback;

    public RawDataUploader(String directory, String building, String email, String guid, String inviteCode, ResultCallback callback)
    {
        super();
        this.directory = directory;
        this.building = building;
        this.email = email;
        this.callback = callback;
        this.guid = guid;
        this.inviteCode = inviteCode;
        client = new OkHttpClient();
    }

    /**
     * Devices are told apart by the second and third underscore-separated parts of each _wifi.txt
     * name, e.g. a_brandX_model1_wifi.txt counts as brandXmodel1; names with fewer than three
     * parts are skipped.
     */
    private int countDevices()
    {
        if (directory == null)
        {
            return 0;
        }
        File dir = new File(directory);
        File[] files = dir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                if (filename.endsWith("_wifi.txt"))
                {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null when the path is not a readable directory, so no devices are
        // counted.
        if (files == null)
        {
            return 0;
        }
        HashSet<String> brands = new HashSet<String>();
        for (File file : files)
        {
            String parts[] = file.getName().split("_");
            if (parts == null || parts.length < 3)
            {
                continue;
            }
            brands.add(parts[1] + parts[2]);
        }
        return brands.size();
    }

    private void reportResult(boolean result, String msg)
    {
        if (this.callback != null)
        {
            this.callback.onResult(result, msg);
        }
    }

    /**
     * Zero-length files are removed here so they never enter the archive; subdirectories are left
     * untouched.
     */
    private void deleteEmptyFiles()
    {
        File dir = new File(directory);
        File[] files = dir.listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.exists() && file.isFile() && file.length() == 0)
            {
                file.delete();
            }
        }
    }

    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    @Override
    public void run()
    {
        int devices = countDevices();
        // Counting runs before deletion, so an empty _wifi.txt file still counts its device.
        deleteEmptyFiles();
        if (callback != null)
        {
            // This success report carries only the count and comes before any outcome, so a
            // listener must not read it as a finished upload.
            callback.onResult(true, String.format("设备数量：%d", devices));
        }

        String rawZipName = "raw-" + fileNameFormat.format(new Date()) + ".zip";
        // The archive is written inside the directory being zipped; its .zip ending keeps
        // ZipUtil's .txt filter from packing it into itself.
        String rawZipPath = directory + "/" + rawZipName;
        // The raw root puts every entry under raw/ inside the archive.
        if (!ZipUtil.zipDirectoryToFile(directory, rawZipPath, "raw"))
        {
            if (callback != null)
            {
                callback.onResult(false, "生成压缩包失败，请检查文件名是否匹配");
            }
            return;
        }
        File rawZipFile = new File(rawZipPath);
        MultipartBody.Builder multi = new MultipartBody.Builder();
        multi.setType(MultipartBody.FORM);
        multi.addFormDataPart("submit", "1");
        multi.addFormDataPart("email", this.email);
        multi.addFormDataPart("building", this.building);
        multi.addFormDataPart("guid", this.guid);
        multi.addFormDataPart("invite_code", this.inviteCode);
        multi.addFormDataPart("file[]", rawZipName, RequestBody.create(MediaType.parse("application/zip"), rawZipFile));
        RequestBody body = multi.build();
        Request request = new Request.Builder()
                .url(ServerConfig.baseUrl + ServerConfig.fingerprintPath)
                .post(body)
                .build();
        // newBuilder derives a separate client with a 600-second write timeout so large archives
        // can finish sending, leaving the base client unchanged.
        client.newBuilder().writeTimeout(600, TimeUnit.SECONDS).build().newCall(request)
                .enqueue(new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        RawDataUploader.this.reportResult(false, "请求失败");
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        // The body is read before the status check; only a successful status
                        // passes the text on, otherwise a fixed message is reported.
                        String json = response.body().string();
                        if(response.isSuccessful())
                        {
                            RawDataUploader.this.reportResult(true, json);
                        }
                        else
                        {
                            RawDataUploader.this.reportResult(false, "异常");
                        }
                    }
                });
    }
}
