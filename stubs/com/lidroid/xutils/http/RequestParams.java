// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: the headers, query-string
// parameters and body entity of a request.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * xUtils' addBodyParameter form and file fields are absent; only a whole body entity can be set.
 */
public class RequestParams {

    final List<String[]> headers = new ArrayList<String[]>();
    final List<String[]> queryStringParams = new ArrayList<String[]>();
    HttpEntity bodyEntity;

    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void addQueryStringParameter(String name, String value) {
        queryStringParams.add(new String[] { name, value });
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }
}
