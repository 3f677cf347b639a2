// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: runs one request over
// java.net.HttpURLConnection on a background thread (so the JVM's http.proxyHost/http.proxyPort setting
// applies) and delivers the callbacks on the main thread; cancel() stops their delivery.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpHandler<T> implements Runnable {

    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final RequestCallBack<T> callBack;
    private final int connTimeout;
    private final int soTimeout;
    private final String target;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    /**
     * target is the file to download into, or null to read the body as UTF-8 text.
     */
    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack,
                       int connTimeout, int soTimeout, String target) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.callBack = callBack;
        this.connTimeout = connTimeout;
        this.soTimeout = soTimeout;
        this.target = target;
    }

    /**
     * Only stops the callbacks still queued or to come, and a download's copying loop. A request
     * already waiting on the server runs on, and no callback says it was cancelled, unlike xUtils,
     * which calls RequestCallBack.onCancelled.
     */
    public void cancel() {
        cancelled = true;
    }

    private void post(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    r.run();
                }
            }
        });
    }

    private void postLoading(final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                // isUploading is always false because a request body is written with no progress
                // reports, whereas xUtils also reports upload progress with isUploading true.
                callBack.onLoading(total, current, false);
            }
        });
    }

    private void postFailure(final HttpException error, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        HttpURLConnection conn = null;
        try {
            StringBuilder fullUrl = new StringBuilder(url);
            HttpEntity entity = null;
            if (params != null) {
                for (String[] p : params.queryStringParams) {
                    fullUrl.append(fullUrl.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(p[0], "UTF-8"));
                    if (p[1] != null) {
                        fullUrl.append('=').append(URLEncoder.encode(p[1], "UTF-8"));
                    }
                }
                entity = params.bodyEntity;
            }
            conn = (HttpURLConnection) new URL(fullUrl.toString()).openConnection();
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(soTimeout);
            conn.setRequestMethod(method.name());
            if (params != null) {
                for (String[] h : params.headers) {
                    conn.addRequestProperty(h[0], h[1]);
                }
            }
            if (entity != null) {
                // A Content-Type header set in the params wins over the entity's own.
                if (conn.getRequestProperty("Content-Type") == null && entity.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                long length = entity.getContentLength();
                if (length >= 0) {
                    conn.setFixedLengthStreamingMode(length);
                } else {
                    conn.setChunkedStreamingMode(0);
                }
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            } else if (method != HttpRequest.HttpMethod.GET) {
                conn.setDoOutput(true);
                conn.getOutputStream().close();
            }

            int statusCode = conn.getResponseCode();
            if (statusCode >= 300) {
                String reason = conn.getResponseMessage();
                postFailure(new HttpException(statusCode + " " + reason), reason);
                return;
            }
            Object result;
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            if (target == null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                result = new String(body.toByteArray(), "UTF-8");
            } else {
                File file = new File(target);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                long total = conn.getContentLengthLong();
                long current = 0;
                long lastPosted = 0;
                OutputStream out = new FileOutputStream(file);
                try {
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled) {
                            return;
                        }
                        out.write(buffer, 0, n);
                        current += n;
                        long now = System.currentTimeMillis();
                        // The one-second gap between progress reports is fixed here; xUtils takes
                        // it from the callback's rate setting, which is one second unless changed.
                        if (now - lastPosted >= 1000) {
                            lastPosted = now;
                            postLoading(total, current);
                        }
                    }
                } finally {
                    out.close();
                }
                postLoading(total, current);
                result = file;
            }
            in.close();
            final ResponseInfo<T> responseInfo = new ResponseInfo<T>(statusCode, (T) result);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(responseInfo);
                }
            });
        } catch (Exception e) {
            postFailure(new HttpException(e), e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
