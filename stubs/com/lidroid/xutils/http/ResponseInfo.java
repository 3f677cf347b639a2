// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the answer handed to
// RequestCallBack.onSuccess (the body text for send, the written file for download).
package com.lidroid.xutils.http;

/**
 * Holds only the status and result; xUtils' ResponseInfo also carries the response headers, reason
 * phrase and content length.
 */
public class ResponseInfo<T> {

    public final int statusCode;
    public T result;

    public ResponseInfo(int statusCode, T result) {
        this.statusCode = statusCode;
        this.result = result;
    }
}
