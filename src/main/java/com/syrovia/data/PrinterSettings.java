/*
 * Builds a PrinterConfig for a connected printer by copying a fixed default configuration and
 * overwriting its device name, device type, model name and model code with values taken from the
 * printer info.
 */
package com.syrovia.data;

import com.syrovia.model.ModelParser;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.config.DeviceTypes;
import com.syrovia.printer.config.PrinterConfig;

//***************************************************
// * 打印机配置相关的常量定义。
//***************************************************
public final class PrinterSettings {

    /**
     * These arrays go into the default PrinterConfig together with the other fixed constructor
     * values.
     */
    private static int[] versions = {2, 3, 0};
    private static int[] flags = {};
    private static int[] extras = {0x11, 0x01};

    // 打印机默认设置
    private static PrinterConfig defaultConfig =
            new PrinterConfig(DeviceTypes.LabelPrinter.value, "", "2.0", "", "", 0, 203, 4 * 96, 5, 2, 2, 300,
                    0, 15, 17, versions, flags, extras, "", "", 0, 0, 0);

    // 从打印机信息设置打印机配置
    public static PrinterConfig fromInfo(IDzPrinter.PrinterInfo info) {
        PrinterConfig conf = defaultConfig.copy();
        // With null info the result is the unchanged copy of the defaults.
        if (info != null) {
            conf.deviceName = info.deviceName;
            conf.deviceType = DeviceTypes.fromValue(info.deviceType);
            conf.modelName = info.modelName;

            // ModelParser fills a fresh Result from the model name, and only its code is carried
            // into the config.
            ModelParser.Result labelInfo = new ModelParser.Result();
            ModelParser.parse(conf.modelName, labelInfo);

            conf.modelCode = labelInfo.code;
        }
        return conf;
    }
}
