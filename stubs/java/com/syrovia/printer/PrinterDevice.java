// Stand-in for the label printer itself (the Bluetooth device and its link), which is a device and cannot be reached
// here; own code written from the callers of IDzPrinter. It lists one printer, connects at once (Connecting, then
// Connected, reported through the Callback on the caller's thread), and prints by writing each finished label bitmap
// to a numbered PNG, <app external files>/labels/label_001.png ... (getFilesDir()/labels when there is no external
// storage), then reports PrintProgress.Success with the list of files written as extra.
package com.syrovia.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.syrovia.printer.config.DeviceTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PrinterDevice implements IDzPrinter {
    private static final PrinterAddress PRINTER =
            new PrinterAddress("Label-Printer-01", "02:00:00:00:00:01", AddressType.SPP);

    private Context context;
    private Callback callback;
    private PrinterAddress address;
    private PrinterState state = PrinterState.Disconnected;

    static List<PrinterAddress> listPrinters(String filter) {
        List<PrinterAddress> list = new ArrayList<>();
        if (filter == null || PRINTER.name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) {
            list.add(PRINTER);
        }
        return list;
    }

    static String defaultPrinterName() {
        return PRINTER.name;
    }

    @Override
    public void init(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public PrinterInfo getPrinterInfo() {
        // The name comes from the listed entry, but the device type and model are fixed here,
        // where a real printer reports its own.
        return state == PrinterState.Connected ? new PrinterInfo(address.name, DeviceTypes.LabelPrinter.value, "LP40") : null;
    }

    @Override
    public PrinterState getPrinterState() {
        return state;
    }

    private void setState(PrinterState newState) {
        state = newState;
        if (callback != null) callback.onStateChange(address, newState);
    }

    /**
     * Connecting is instant and cannot fail, so opening the one listed printer always succeeds. A
     * real Bluetooth link can fail or time out.
     */
    private boolean connect(PrinterAddress target) {
        address = target;
        setState(PrinterState.Connecting);
        setState(PrinterState.Connected);
        return true;
    }

    @Override
    public boolean openPrinter(String name) {
        List<PrinterAddress> found = listPrinters(name);
        return !found.isEmpty() && connect(found.get(0));
    }

    @Override
    public boolean openPrinter(PrinterAddress address) {
        return address != null && PRINTER.mac.equalsIgnoreCase(address.mac) && connect(PRINTER);
    }

    @Override
    public boolean openPrinterSync(String name) {
        return openPrinter(name);
    }

    @Override
    public boolean reopenPrinter() {
        return address != null && connect(address);
    }

    @Override
    public boolean reopenPrinterSync() {
        return reopenPrinter();
    }

    @Override
    public void closePrinter() {
        if (state != PrinterState.Disconnected) setState(PrinterState.Disconnected);
    }

    @Override
    public void quit() {
        closePrinter();
    }

    @Override
    public void cancel() {
        // 打印在 print() 中同步完成，没有可取消的作业
    }

    /** false, with no callback, when not connected or there is nothing to print. */
    @Override
    public boolean print(Object data, Bundle options) {
        Bitmap[] pages = data instanceof PrinterCore ? ((PrinterCore) data).getJobPages()
                : data instanceof Bitmap ? new Bitmap[]{(Bitmap) data} : null;
        if (state != PrinterState.Connected || pages == null || pages.length == 0) return false;
        // Only the copy count is read from the options. Any other print setting in the bundle
        // changes nothing in the PNG files written.
        int copies = options == null ? 1 : Math.max(1, options.getInt("PRINT_COPIES", 1));
        List<File> files = new ArrayList<>();
        boolean ok = true;
        try {
            File dir = labelsDir();
            for (int copy = 0; copy < copies; copy++) {
                for (Bitmap page : pages) files.add(write(dir, page));
            }
        } catch (IOException e) {
            ok = false;
        }
        if (callback != null) callback.onPrintProgress(address, data, ok ? PrintProgress.Success : PrintProgress.Failed, files);
        return ok;
    }

    private File labelsDir() throws IOException {
        Context c = context;
        if (c == null) {
            try {
                c = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IOException("no application", e);
            }
        }
        if (c == null) throw new IOException("no application");
        File dir = c.getExternalFilesDir("labels");
        if (dir == null) dir = new File(c.getFilesDir(), "labels");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        return dir;
    }

    private static File write(File dir, Bitmap page) throws IOException {
        File file;
        for (int n = 1; ; n++) {
            file = new File(dir, String.format(Locale.ROOT, "label_%03d.png", n));
            if (!file.exists()) break;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!page.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encoding failed");
        }
        return file;
    }
}
