/*
 * Holds a printer's device details and print settings in public mutable fields, all filled once by
 * the constructor, which stores the strings and arrays it is given as references rather than
 * copies. copy() produces a field-by-field clone, so a caller can change scalar settings on its
 * own instance.
 */
package com.syrovia.printer.config;

/**
 * 打印机配置（PrinterSettings 的默认值与从 PrinterInfo 得到的设备信息）。
 */
public class PrinterConfig implements Cloneable {
    public DeviceTypes deviceType;
    public String deviceName, deviceVersion, modelName, deviceAddress;
    public int modelCode;
    /** Print head resolution in dots per inch, and print width in dots. */
    public int dpi, printWidth;
    public int densityLevels, density, speed, maxLabelLength, gapType, minProtocol, maxProtocol;
    public int[] versions, flags, extras;
    public String softwareVersion, hardwareVersion;
    public int paperType, printDirection, copies;

    public PrinterConfig(int deviceType, String deviceName, String deviceVersion, String modelName, String deviceAddress,
                         int modelCode, int dpi, int printWidth, int densityLevels, int density, int speed,
                         int maxLabelLength, int gapType, int minProtocol, int maxProtocol, int[] versions, int[] flags,
                         int[] extras, String softwareVersion, String hardwareVersion, int paperType, int printDirection,
                         int copies) {
        // The raw type code becomes an enum here, so an unrecognised code such as 7 is stored as
        // Unknown rather than rejected.
        this.deviceType = DeviceTypes.fromValue(deviceType);
        this.deviceName = deviceName;
        this.deviceVersion = deviceVersion;
        this.modelName = modelName;
        this.deviceAddress = deviceAddress;
        this.modelCode = modelCode;
        this.dpi = dpi;
        this.printWidth = printWidth;
        this.densityLevels = densityLevels;
        this.density = density;
        this.speed = speed;
        this.maxLabelLength = maxLabelLength;
        this.gapType = gapType;
        this.minProtocol = minProtocol;
        this.maxProtocol = maxProtocol;
        // Kept by reference, so any later write to the caller's array shows through this config
        // and every copy of it.
        this.versions = versions;
        this.flags = flags;
        this.extras = extras;
        this.softwareVersion = softwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.paperType = paperType;
        this.printDirection = printDirection;
        this.copies = copies;
    }

    /** A copy whose fields can be changed without touching this one (the arrays are shared, never written). */
    public PrinterConfig copy() {
        try {
            // Object.clone cannot fail here because the class implements Cloneable, so the catch
            // only turns the checked exception into an AssertionError.
            return (PrinterConfig) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
