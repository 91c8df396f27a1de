/*
 * Decodes printer text as UTF-8; null input gives null, and malformed bytes become replacement
 * characters rather than an error.
 */
package com.syrovia.common;

import java.nio.charset.StandardCharsets;

/**
 * 打印机返回的文本数据的解码（UTF-8）。
 */
public final class TextCodec {
    private TextCodec() {
    }

    public static String decode(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
