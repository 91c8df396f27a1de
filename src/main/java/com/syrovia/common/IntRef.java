package com.syrovia.common;

/**
 * 可被调用者修改的整数（如读取位置）。
 */
public final class IntRef {
    public int value;

    public IntRef(int value) {
        this.value = value;
    }

    /** Two upper-case hex digits, with a leading "0x" when withOx is true. */
    public static String toHex(byte b, boolean withOx) {
        return String.format(withOx ? "0x%02X" : "%02X", b & 0xFF);
    }
}
