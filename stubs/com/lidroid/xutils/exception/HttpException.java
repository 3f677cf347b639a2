// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the failure handed to
// RequestCallBack.onFailure (an HTTP status >= 300 or an I/O error).
package com.lidroid.xutils.exception;

/**
 * Carries no code: xUtils' HttpException also holds the HTTP status as getExceptionCode(), while
 * here the status is only part of the message.
 */
public class HttpException extends Exception {

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
