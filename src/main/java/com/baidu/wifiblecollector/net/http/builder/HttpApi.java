/*
 * Fluent builder for one form POST. params collects fields in insertion order, build turns them
 * and the url into an okhttp Request, and execute enqueues it on the shared client of
 * url.HttpClient. Both okhttp callbacks run off the main thread. Each reads what it needs there
 * and posts exactly one ResponseCallback call through a main-looper Handler. build must run after
 * url and params and before execute, since execute sends the request last built.
 */
package com.baidu.wifiblecollector.net.http.builder;

import android.os.Handler;
import android.os.Looper;

import com.baidu.wifiblecollector.net.http.HttpClient;
import com.baidu.wifiblecollector.net.http.callback.ResponseCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts the params as a form with the shared OkHttpClient and hands the answer to the
 * ResponseCallback on the main thread.
 */
public class HttpApi extends HttpClient.RequestBuilder {
    /**
     * Static and bound to the main looper, so every callback lands on the UI thread whatever
     * thread execute was called from.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Repeated params calls add to earlier fields or overwrite keys already present, and
     * LinkedHashMap keeps the fields in the order they were first added.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private Request request;

    public HttpApi params(Map<String, String> params) {
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }

    public HttpApi build() {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Fields with null values are left out of the form rather than sent empty.
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        request = new Request.Builder()
                .url(url)
                .post(form.build())
                .build();
        return this;
    }

    /**
     * Sends the request. onResponse gets the body and the HTTP code of a successful answer;
     * onError gets the failure, with response null and code -1 when no answer arrived.
     */
    public void execute(final ResponseCallback callback) {
        com.baidu.wifiblecollector.url.HttpClient.getOkHttpClient().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(call, null, e, -1);
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) {
                        // Passed to both callbacks, e.g. a 404 answer gives onError with code 404.
                        final int code = response.code();
                        String body = null;
                        IOException error = null;
                        try {
                            if (!response.isSuccessful()) {
                                error = new IOException("request failed, code " + code);
                            } else if (response.body() == null) {
                                error = new IOException("empty response body");
                            } else {
                                // string() reads the whole body into memory while still on
                                // okhttp's thread, so the UI thread does no network reads.
                                body = response.body().string();
                            }
                        } catch (IOException e) {
                            error = e;
                        } finally {
                            // Closed in every branch, so the connection is released even when
                            // reading throws.
                            response.close();
                        }
                        // Copied into finals so the posted Runnable can capture them.
                        final String result = body;
                        final IOException exception = error;
                        MAIN_HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                if (exception == null) {
                                    callback.onResponse(result, code);
                                } else {
                                    callback.onError(call, response, exception, code);
                                }
                            }
                        });
                    }
                });
    }
}
