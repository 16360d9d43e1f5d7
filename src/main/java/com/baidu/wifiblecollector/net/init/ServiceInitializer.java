/*
 * Builds one OkHttpClient with a 15 s connect timeout and 30 s read and write timeouts, and
 * installs it as the shared client of url.HttpClient.
 */
package com.baidu.wifiblecollector.net.init;

import android.content.Context;

import com.baidu.wifiblecollector.url.HttpClient;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Sets up the shared HTTP client used by url.HttpClient, net.http, RequestManager and the
 * update download.
 */
public class ServiceInitializer {
    private static final long CONNECT_TIMEOUT_SECONDS = 15;
    private static final long READ_TIMEOUT_SECONDS = 30;
    private static final long WRITE_TIMEOUT_SECONDS = 30;

    public static void init(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        // Until this runs, getOkHttpClient hands out a default client with okhttp's own timeouts,
        // and calls made before this keep that client.
        HttpClient.setOkHttpClient(client);
    }
}
