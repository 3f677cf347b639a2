// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: holds the HTTP methods
// HttpUtils.send accepts.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    /**
     * Only three methods; xUtils' HttpMethod also lists DELETE, HEAD and others.
     */
    public enum HttpMethod {
        GET, POST, PUT
    }
}
