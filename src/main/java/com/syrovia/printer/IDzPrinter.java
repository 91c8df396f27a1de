package com.syrovia.printer;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * 标签打印机：查找、连接、打印，状态与进度经 Callback 报告。
 * The device side is provided by PrinterDevice (a stand-in under stubs/java).
 */
public interface IDzPrinter {
    enum PrinterState {Disconnected, Connecting, Connected, Connected2, Printing, Working}

    enum AddressType {SPP}

    enum PrintProgress {Success, Failed}

    /** 打印过程中的附加信息；目前的打印机不报告任何信息。 */
    enum ProgressInfo {}

    /** 打印机地址：MAC 地址、地址类型与名称。 */
    class PrinterAddress {
        public final String mac;
        public final AddressType addressType;
        public final String name;

        public PrinterAddress(String name, String mac, AddressType type) {
            this.name = name;
            this.mac = mac;
            this.addressType = type;
        }
    }

    /** 已连接打印机的信息；deviceType 的取值见 DeviceTypes。 */
    class PrinterInfo {
        public final String deviceName;
        public final int deviceType;
        public final String modelName;

        public PrinterInfo(String deviceName, int deviceType, String modelName) {
            this.deviceName = deviceName;
            this.deviceType = deviceType;
            this.modelName = modelName;
        }
    }

    interface Callback {
        void onStateChange(PrinterAddress address, PrinterState state);

        void onPrinterDiscovery(PrinterAddress address, PrinterInfo info);

        /** extra: for Success, the list of label files written (List<java.io.File>). */
        void onPrintProgress(PrinterAddress address, Object data, PrintProgress progress, Object extra);

        void onProgressInfo(ProgressInfo info, Object data);
    }

    final class Factory {
        private Factory() {
        }

        /** A new, unconnected printer object. */
        public static IDzPrinter getInstance() {
            return new PrinterDevice();
        }

        /** The printers whose name contains filter (all when filter is empty). */
        public static List<PrinterAddress> getAllPrinters(String filter) {
            return PrinterDevice.listPrinters(filter);
        }

        public static String getDefaultPrinterName() {
            return PrinterDevice.defaultPrinterName();
        }
    }

    /** context may be null (the application is then used); callback may be null. */
    void init(Context context, Callback callback);

    /** null while no printer is connected. */
    PrinterInfo getPrinterInfo();

    PrinterState getPrinterState();

    /** data: a finished job (PrinterCore) or a Bitmap. Options: PRINT_COPIES (others are accepted and unused). */
    boolean print(Object data, Bundle options);

    boolean openPrinter(String name);

    boolean openPrinter(PrinterAddress address);

    boolean openPrinterSync(String name);

    boolean reopenPrinter();

    boolean reopenPrinterSync();

    void closePrinter();

    void quit();

    void cancel();
}
