// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: a text/plain part of a
// MultipartEntity, handed on to httpmime's StringBody.
package com.lidroid.xutils.http.client.multipart.content;

import org.apache.http.entity.ContentType;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringBody extends org.apache.http.entity.mime.content.StringBody {

    public StringBody(String text, Charset charset) throws UnsupportedEncodingException {
        super(text, ContentType.create("text/plain", charset));
    }
}
