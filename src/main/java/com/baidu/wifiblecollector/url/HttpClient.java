/*
 * Wraps one static OkHttpClient shared by the whole app. setOkHttpClient installs it, and
 * getOkHttpClient hands it out, creating a default client on first use if none was set. request
 * and get send GET calls with the params encoded into the query string, while post sends the
 * params as a form. All of them enqueue and return at once, leaving the answer to the caller's
 * okhttp Callback.
 */
package com.baidu.wifiblecollector.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends the app's requests with one shared OkHttpClient. The callbacks are okhttp's and run on
 * its own thread, so callers switch to the UI thread themselves.
 */
public class HttpClient {
    private static HttpClient instance;
    private static OkHttpClient okHttpClient;

    private HttpClient() {
    }

    /**
     * The instance holds no state; every request uses the static client.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the client every request is sent with (see ServiceInitializer).
     */
    public static synchronized void setOkHttpClient(OkHttpClient client) {
        // Affects calls made afterwards; calls already enqueued keep the client that made them.
        okHttpClient = client;
    }

    /**
     * The shared client; a default one is created if none has been set yet.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /**
     * GET with the params appended to the query string. The ServerUrls addresses already end
     * with '?'.
     */
    public void request(String url, Map<String, String> params, Callback callback) {
        get(appendParams(url, params), callback);
    }

    public void request(String url, Callback callback) {
        request(url, null, callback);
    }

    public void get(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        getOkHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * POST of the params as a form.
     */
    public void post(String url, Map<String, String> params, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are skipped, so such a field is absent rather than empty.
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .post(form.build())
                .build();
        getOkHttpClient().newCall(request).enqueue(callback);
    }

    private static String appendParams(String url, Map<String, String> params) {
        // With no params the address is returned untouched, including any trailing '?'.
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Picks the joiner: '?' when the address has none, '&' after an existing query, and
        // nothing when it already ends in '?' or '&'. E.g. "a?x=1" with {y:2} gives "a?x=1&y=2",
        // and "a?" gives "a?y=2".
        if (url.indexOf('?') < 0) {
            sb.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append('&');
        }
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            // Keys and values are both encoded, and a null value becomes empty, e.g. {k:null}
            // yields "k=".
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder applies form encoding, so a space becomes '+', not %20.
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported
            return value;
        }
    }
}
