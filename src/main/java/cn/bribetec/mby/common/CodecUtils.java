/*
 * Encodes strings in two ways: an uppercase MD5 hex digest, and a reversible scheme that XORs each
 * byte with its position and wraps the result in Base64. Each method catches every exception and
 * returns an empty string instead.
 */
package cn.bribetec.mby.common;

import android.util.Base64;

import java.security.MessageDigest;

public class CodecUtils {

    public static String md5Hex(String content) {
        char hexDigits[] = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                'b', 'c', 'd', 'e', 'f'
        };
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            // getBytes() uses the platform default charset, so the digest depends on it.
            md5.update(content.getBytes());
            byte[] messageDigest = md5.digest();

            char str[] = new char[messageDigest.length * 2];
            int k = 0;
            for (byte byte0 : messageDigest) {
                // byte0 is sign-extended to int, so each nibble is masked: byte 0xAB gives 'a'
                // then 'b', and the 16-byte digest becomes 32 characters.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // XORs each byte with its index, then Base64-encodes the result
    public static String encodeXorBase64(String str) {
        try {
            byte[] bytes = str.getBytes();
            for (int i = 0; i < bytes.length; i++) {
                // Only the low 8 bits of the index count, so position 256 XORs like position 0.
                bytes[i] ^= i;
            }
            // Base64.DEFAULT wraps long output and ends it with a newline.
            return Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String decodeXorBase64(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            for (int i = 0; i < bytes.length; i++) {
                // XOR with the same index undoes encodeXorBase64; the bytes are read as UTF-8,
                // while encoding used the default charset.
                bytes[i] ^= i;
            }
            return new String(bytes, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
