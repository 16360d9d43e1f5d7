/*
 * Bound service that downloads an update apk on a background thread. DownloadBinder.start claims
 * the static isDownloading flag and starts a thread. download streams the body into
 * update_<versionCode>.apk under the given directory and compares its md5 with the expected value.
 * It then installs the file or deletes it, unless the callback decides otherwise. Every
 * ServiceCallback call is posted to the main looper in order: onStart, onTotalSize, any onProgress
 * calls, then one of onError, onFileReady or onFileInvalid.
 */
package com.baidu.wifiblecollector.version;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.baidu.wifiblecollector.url.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the new apk into the cache path, checks its md5 and installs it through
 * UpdateFileProvider. The callbacks run on the main thread.
 */
public class DownloadService extends Service {
    /**
     * FileProvider authority is "<package>.fileprovider".
     */
    private static final String AUTHORITY_SUFFIX = ".fileprovider";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * true while a download runs
     */
    public static volatile boolean isDownloading = false;

    private final DownloadBinder binder = new DownloadBinder();
    /**
     * Bound to the main looper, so callbacks and the install intent run on the UI thread, not on
     * the download thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and it lives while a client
        // stays bound.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class DownloadBinder extends Binder {

        /**
         * Downloads info.getApkUrl() into the directory info.getPath(); does nothing while another
         * download runs.
         */
        public void start(final UpdateInfo info, final ServiceCallback callback) {
            // A second start while a download runs returns at once, and its callback hears
            // nothing.
            if (isDownloading) {
                return;
            }
            isDownloading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(info, callback);
                }
            }).start();
        }
    }

    private void download(UpdateInfo info, final ServiceCallback callback) {
        // The name comes from the version code, e.g. versionCode 12 gives update_12.apk, and an
        // existing file of that name is overwritten.
        final File file = new File(info.getPath(), "update_" + info.getVersionCode() + ".apk");
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
        boolean valid;
        try {
            writeToFile(info.getApkUrl(), file, callback);
            // A network, file or hashing error goes to the catch; a mismatch is not an error but
            // makes valid false, and equals is case-sensitive, so getApkMd5 must give lowercase
            // hex to match.
            valid = md5(file).equals(info.getApkMd5());
        } catch (final Exception e) {
            e.printStackTrace();
            // Cleared before the error is posted, so the callback can start a new download right
            // away.
            isDownloading = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(e.getMessage() == null ? "下载失败" : "下载失败：" + e.getMessage());
                    }
                }
            });
            return;
        }
        isDownloading = false;
        if (valid) {
            post(new Runnable() {
                @Override
                public void run() {
                    // With no callback the apk is installed at once; a callback that returns false
                    // keeps the file without installing it.
                    if (callback == null || callback.onFileReady(file)) {
                        installApk(file);
                    }
                }
            });
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    // A bad file not handled by the callback is deleted.
                    if (callback == null || !callback.onFileInvalid(file)) {
                        file.delete();
                    }
                }
            });
        }
    }

    private void writeToFile(String apkUrl, File file, final ServiceCallback callback)
            throws IOException {
        File dir = file.getParentFile();
        // Creates the target directory when it is missing; if that fails, the download ends as an
        // error before any request is made.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        Request request = new Request.Builder().url(apkUrl).get().build();
        // Blocks the download thread until the headers arrive; network failures throw IOException
        // to download's catch.
        Response response = HttpClient.getOkHttpClient().newCall(request).execute();
        try {
            ResponseBody body = response.body();
            // A non-2xx answer becomes an IOException such as "HTTP 404" and is reported through
            // onError.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            // -1 when the server sends no length, and then no progress is ever reported.
            final long total = body.contentLength();
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onTotalSize(total);
                    }
                }
            });
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long completed = 0;
                int lastPercent = -1;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    completed += len;
                    // report at most once per percent
                    int percent = total > 0 ? (int) (completed * 100 / total) : -1;
                    if (total > 0 && percent != lastPercent) {
                        lastPercent = percent;
                        // Copied into finals because the Runnable runs later on the main thread,
                        // after these locals have changed.
                        final float progress = completed / (float) total;
                        final long done = completed;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onProgress(progress, done);
                                }
                            }
                        });
                    }
                }
                out.flush();
            } finally {
                // Closed even when a read fails; the response is closed afterwards by the outer
                // finally.
                out.close();
            }
        } finally {
            response.close();
        }
    }

    /**
     * md5 of the file as lowercase hex
     */
    private static String md5(File file) throws IOException, NoSuchAlgorithmException {
        // Hashes the file as read back from disk, so the check covers what was actually stored.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte; the mask keeps negative bytes positive, e.g. byte
            // -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void installApk(File file) {
        // The authority is the package name plus ".fileprovider", which must match the provider
        // declared for UpdateFileProvider.
        Uri uri = UpdateFileProvider.getUriForFile(this, getPackageName() + AUTHORITY_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // The read grant lets the installer open the content URI, and NEW_TASK is required because
        // a service, not an activity, starts it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public interface ServiceCallback {
        /**
         * 开始下载
         */
        void onStart();

        /**
         * @param progress  downloaded fraction, 0 to 1
         * @param completed downloaded bytes
         */
        void onProgress(float progress, long completed);

        /**
         * @param total size in bytes, -1 when the server does not tell
         */
        void onTotalSize(long total);

        /**
         * Gets text ready for display, with the exception message appended when there is one.
         */
        void onError(String error);

        /**
         * The file passed the md5 check.
         *
         * @return true to install it
         */
        boolean onFileReady(File file);

        /**
         * The file failed the md5 check.
         *
         * @return true when handled; otherwise the file is deleted
         */
        boolean onFileInvalid(File file);
    }
}
