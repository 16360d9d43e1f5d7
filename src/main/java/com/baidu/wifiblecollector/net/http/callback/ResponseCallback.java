/*
 * Abstract handler for HttpApi results. Subclasses implement the success and error methods, and
 * may use getErrorMessage to turn a failure into text for the user, checking causes from the most
 * to the least specific.
 */
package com.baidu.wifiblecollector.net.http.callback;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Answer of an HttpApi request, called on the main thread.
 */
public abstract class ResponseCallback {

    /**
     * @param response the response body
     * @param code     the HTTP status code
     */
    public abstract void onResponse(String response, int code);

    /**
     * @param response the HTTP response, or null when none arrived
     * @param code     the HTTP status code, or -1 when no response arrived
     */
    public abstract void onError(Call call, Response response, Exception e, int code);

    /**
     * 根据异常和响应返回可读的错误信息
     */
    public String getErrorMessage(Exception e, Response response) {
        // An HTTP error status takes precedence over the exception, e.g. a 500 answer gives the
        // server-error text with 500.
        if (response != null && !response.isSuccessful()) {
            return "服务器异常(" + response.code() + ")";
        }
        if (e instanceof SocketTimeoutException) {
            return "网络连接超时";
        }
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return "网络连接失败，请检查网络";
        }
        // Any other exception with a message has it appended; with no message, or with e null, the
        // generic text is returned.
        if (e != null && e.getMessage() != null) {
            return "请求失败：" + e.getMessage();
        }
        return "请求失败";
    }
}
