// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the failure thrown by
// DbUtils.
package com.lidroid.xutils.exception;

/**
 * Derives straight from Exception, whereas xUtils' DbException extends its BaseException.
 */
public class DbException extends Exception {

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
