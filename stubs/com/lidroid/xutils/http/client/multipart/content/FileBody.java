// Small stand-in for xUtils 2 (com.lidroid.xutils), written from the app's calls: a file part of a
// MultipartEntity, handed on to httpmime's FileBody.
package com.lidroid.xutils.http.client.multipart.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody {

    public FileBody(File file) {
        super(file);
    }
}
