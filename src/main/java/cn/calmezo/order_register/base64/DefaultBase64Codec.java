/*
 * Encodes a byte range to an OutputStream as Base64 and decodes a Base64 string to one, each
 * returning the count of bytes written.
 */
package cn.calmezo.order_register.base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard padded Base64 (RFC 4648) backed by java.util.Base64.
 */
public class DefaultBase64Codec implements Base64Codec {

    @Override
    public int encodeToStream(byte[] src, int offset, int len, OutputStream to) throws IOException {
        // The slice is copied because the encoder takes a whole array; e.g. 4 input bytes write
        // and return 8 characters.
        byte[] part = new byte[len];
        System.arraycopy(src, offset, part, 0, len);
        byte[] out = Base64.getEncoder().encode(part);
        to.write(out);
        return out.length;
    }

    @Override
    public int decodeToStream(String encoded, OutputStream to) throws IOException {
        byte[] out;
        try {
            out = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            // Malformed input becomes an IOException that carries only the message.
            throw new IOException(e.getMessage());
        }
        to.write(out);
        return out.length;
    }
}
