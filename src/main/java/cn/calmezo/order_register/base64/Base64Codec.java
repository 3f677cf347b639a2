package cn.calmezo.order_register.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Both methods write into a stream the caller owns. Base64Util ignores the int result of both.
 */
public interface Base64Codec {
    /**
     * Encodes src (starting at offset, for len bytes) to the given to a
     * stream using Base64
     */
    public int encodeToStream(byte[] src,
                              int offset,
                              int len,
                              OutputStream to) throws IOException;

    /**
     * Decodes encoded to the given to a stream using Base64
     */
    public int decodeToStream(String encoded,
                              OutputStream to) throws IOException;

}
