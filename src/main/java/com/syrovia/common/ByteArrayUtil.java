package com.syrovia.common;

/**
 * 字节数组的复制与十六进制显示。
 */
public final class ByteArrayUtil {
    public enum HexStyle {
        /** 每个字节写作 0xNN，以空格分隔 */
        WithOx
    }

    private ByteArrayUtil() {
    }

    /** Copies src[srcStart, srcEnd) to dst from dstPos on; srcEnd is an exclusive end index, not a length. */
    public static void copyRange(byte[] dst, int dstPos, byte[] src, int srcStart, int srcEnd) {
        System.arraycopy(src, srcStart, dst, dstPos, srcEnd - srcStart);
    }

    public static void copyInto(byte[] dst, int pos, byte[] src) {
        System.arraycopy(src, 0, dst, pos, src.length);
    }

    public static String toHexString(byte[] data, HexStyle style) {
        return rangeToHexString(data, 0, data.length, style);
    }

    /** Bytes data[start, end) as hex; end is exclusive. */
    public static String rangeToHexString(byte[] data, int start, int end, HexStyle style) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start) sb.append(' ');
            sb.append(IntRef.toHex(data[i], style == HexStyle.WithOx));
        }
        return sb.toString();
    }
}
