/*
 * Lazily created singleton, built with double-checked locking, whose one action cancels every call
 * queued or running on the shared client's dispatcher.
 */
package com.baidu.wifiblecollector.upload;

import com.baidu.wifiblecollector.url.HttpClient;

/**
 * Controls the requests sent with the shared client of url.HttpClient.
 */
public class RequestManager {
    private static RequestManager instance;

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * 取消所有正在排队和执行中的请求
     */
    public void cancelAll() {
        // Cancelled enqueued calls end in their callbacks' onFailure, so callers still hear back.
        HttpClient.getOkHttpClient().dispatcher().cancelAll();
    }
}
