/*
 * Static entry point for fluent POST requests: post returns a new HttpApi, and RequestBuilder
 * keeps the address, with url returning the same builder so calls can be chained.
 */
package com.baidu.wifiblecollector.net.http;

import com.baidu.wifiblecollector.net.http.builder.HttpApi;

/**
 * Entry of the request builders: HttpClient.post().url(url), then params, build and execute on
 * HttpApi. The answer is delivered on the main thread.
 */
public class HttpClient {

    public static HttpApi post() {
        return new HttpApi();
    }

    /**
     * Base of the request builders: holds the address.
     */
    public abstract static class RequestBuilder {
        protected String url;

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }
    }
}
