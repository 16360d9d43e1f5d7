/*
 * Checks the server for a newer app version and starts downloading one. checkUpdate posts the
 * installed version name, parses the reply into an UpdateInfo and reports to an UpdateCallback.
 * startDownload binds DownloadService and hands the info to its binder. Both use the singleton's
 * stored context, so setContext must be called first.
 */
package com.baidu.wifiblecollector.version;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.baidu.wifiblecollector.net.http.HttpClient;
import com.baidu.wifiblecollector.net.http.builder.HttpApi;
import com.baidu.wifiblecollector.net.http.callback.ResponseCallback;
import com.baidu.wifiblecollector.url.ServerUrls;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateManager {

    private static UpdateManager instance;
    private Context context;

    private UpdateManager() {
    }

    /**
     * Lazily creates the one shared instance; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * One context is shared by every caller of the singleton; the last one set wins.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void startDownload(@NonNull final UpdateInfo info, @Nullable final DownloadService.ServiceCallback callback) {
        // The annotation does not stop a null at run time, so these checks fail early with a clear
        // message.
        if (info == null) {
            throw new NullPointerException("info 不能为空");
        }
        if (context == null) {
            throw new NullPointerException("context 不能为空");
        }
        // Binding is asynchronous: the download starts only once onServiceConnected supplies the
        // binder, which is cast to DownloadBinder.
        DownloadService.bindService(context.getApplicationContext(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((DownloadService.DownloadBinder) service).start(info, callback);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });

    }


    public void checkUpdate(final UpdateCallback callback) {
        // With no callback nobody could receive the result, so no request is sent.
        if (callback == null) {
            return;
        }
        String url = ServerUrls.versionCheckUrl;
        // While a download is running, no new check is sent; the user sees a toast instead.
        if (DownloadService.isDownloading) {
            Toast.makeText(context, "app正在更新", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("current_version", VersionUtils.getVersionName(context));
        map.put("platform_name", "android");

        ((HttpApi) HttpClient.post().url(url)).params(map).build().execute(new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {
                UpdateInfo update = new UpdateInfo();
                try {
                    // optJSONObject gives null when "data" is missing, so the next optInt throws
                    // and the catch below reports bad data. The MD5 is lower-cased and trimmed,
                    // and the version code is trimmed.
                    JSONObject data = new JSONObject(response).optJSONObject("data");
                    update.setUpdate(data.optInt("is_update"))
                            .setRawData(response)
                            .setVersionCode(data.optString("version_code").trim())
                            .setApkUrl(data.optString("apk_url"))
                            .setApkSize(data.optInt("apk_size"))
                            .setVersionInfo(data.optString("version_info"))
                            .setForceUpdate(data.optInt("force_update"))
                            .setApkMd5(data.optString("apk_md5").toLowerCase().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onMessage("数据异常");
                    return;
                }
                // Example: is_update 1, force_update 1, server "2.0", installed "1.0", version
                // ignored: the forced branch holds, so the update is still offered. With
                // force_update 0 and the version ignored, "忽略新版本" is sent instead.
                if (update.isUpdate()) {
                    if ((update.isForceUpdate() && !update.getVersionCode().equals(VersionUtils.getVersionName(context))) ||
                            !VersionUtils.isVersionIgnored(context, update.getVersionCode())) {
                        //有更新
                        callback.onUpdateInfo(update);
                    } else {
                        //忽略此版本
                        callback.onMessage("忽略新版本");
                    }
                } else {
                    //没有最新
                    callback.onMessage("没有新版本");
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e, int code) {
                // Network and HTTP failures all reach the callback as one text message.
                callback.onMessage(getErrorMessage(e, response));
            }
        });

    }
}
