/*
 * Maps integer device type codes to enum constants, with Unknown for any code not listed.
 */
package com.syrovia.printer.config;

/**
 * 设备类型（PrinterInfo.deviceType 的取值）。
 */
public enum DeviceTypes {
    Unknown(0), LabelPrinter(2);

    public final int value;

    DeviceTypes(int value) {
        this.value = value;
    }

    /**
     * Linear scan: 2 gives LabelPrinter, 7 gives Unknown.
     */
    public static DeviceTypes fromValue(int value) {
        for (DeviceTypes t : values()) {
            if (t.value == value) return t;
        }
        return Unknown;
    }
}
