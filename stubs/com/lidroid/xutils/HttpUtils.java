// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: sends requests and
// downloads files over java.net.HttpURLConnection (see http.HttpHandler). It keeps no response cache, so
// the cache-expiry settings are accepted and have nothing to act on.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class HttpUtils {

    private int connTimeout = 15 * 1000;
    private int soTimeout = 15 * 1000;

    public HttpUtils() {
    }

    /**
     * Sets both the connect and the read timeout, in milliseconds.
     */
    public HttpUtils(int connTimeout) {
        this.connTimeout = connTimeout;
        this.soTimeout = connTimeout;
    }

    public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
        return this;
    }

    public HttpUtils configDefaultHttpCacheExpiry(long defaultExpiry) {
        return this;
    }

    public HttpUtils configSoTimeout(int timeout) {
        this.soTimeout = timeout;
        return this;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
                                   RequestCallBack<T> callBack) {
        return start(new HttpHandler<T>(method, url, params, callBack, connTimeout, soTimeout, null));
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
        return start(new HttpHandler<File>(HttpRequest.HttpMethod.GET, url, null, callback, connTimeout, soTimeout,
                target));
    }

    /**
     * Each request gets a new daemon thread, with no limit on how many run at once and no retry on
     * failure, whereas xUtils queues requests on a small shared pool and retries a failed one.
     */
    private <T> HttpHandler<T> start(HttpHandler<T> handler) {
        Thread thread = new Thread(handler, "HttpUtils");
        thread.setDaemon(true);
        thread.start();
        return handler;
    }
}
