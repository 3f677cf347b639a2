/*
 * Keeps one codec object, created once in the static initializer, and uses it for two in-memory
 * helpers: encode turns bytes into Base64 bytes and decode turns a string back into bytes. Either
 * helper rethrows the codec's IOException as an unchecked RuntimeException.
 */
package cn.calmezo.order_register.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Util {
    private static final Base64Codec codec;

    static {

        codec = new DefaultBase64Codec();
    }

    public static byte[] encode(byte[] data) {
        // This is only a capacity hint. Each 3 input bytes, rounded up, become 4 characters, so 5
        // bytes give (5+2)/3*4 = 8.
        int len = (data.length + 2) / 3 * 4;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(len);
        try {
            codec.encodeToStream(data, 0, data.length, buf);
        } catch (IOException e) {
            throw new RuntimeException("exception encoding base64 string: " + e);
        }

        return buf.toByteArray();
    }

    public static byte[] decode(String data) {
        int len = (data.length() / 4) * 3;
        ByteArrayOutputStream buf = new ByteArrayOutputStream(len);
        try {
            codec.decodeToStream(data, buf);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding base64 string: " + e);
        }

        return buf.toByteArray();
    }
}
