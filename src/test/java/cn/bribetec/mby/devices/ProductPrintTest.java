/*
 * Drives label printing end to end in Robolectric: the app is started against the local server,
 * the seed account is logged in, and product 101's detail screen is opened and then its print
 * screen. The QR bitmap shown on screen is decoded with ZXing. The test checks that printing is
 * refused without a printer, then connects and prints two copies at 40. Each PNG written under the
 * activity's "labels" files directory is read back through ImageIO and ZXing. Both qrText
 * overloads flatten pixels into one ARGB int array for the shared decode helper, and start is
 * reused by ScanTest.
 */
package cn.bribetec.mby.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.frames.ProductActivity;
import cn.bribetec.mby.frames.ProductPrintActivity;

/** A shop manager prints a product's QR label from its detail page. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductPrintTest {

    @Test
    public void printTwoCopiesOfA40mmLabel() throws Exception {
        // start runs first so the app is launched and has the server's config before the seed
        // login and the navigation that follows.
        start();
        AppRun.loginSeed();
        // Product 101 sells in shop 1, which the seed account manages.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BaseData data = new BaseData();
        data.setProId(101);
        data.setShopId(1);
        // A bare host activity lets the test catch the detail screen's start intent instead of
        // driving the app's own screens to reach it.
        NavigationHelper.openProductWithoutExtras(host, data, false);
        // A one-slot array lets the lambda keep the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // Polls until the host has started an activity; the assignment inside the condition stores
        // that intent for the next line.
        AppRun.waitFor("product detail", () -> (next[0] = AppRun.nextStarted(host)) != null);
        Activity product = AppRun.open(next[0]);
        assertEquals(ProductActivity.class, product.getClass());
        tap(product, R.id.tv_product_print);
        Intent printIntent = AppRun.nextStarted(product);
        assertEquals(ProductPrintActivity.class.getName(), printIntent.getComponent().getClassName());
        Activity print = AppRun.open(printIntent);

        ImageView image = (ImageView) print.findViewById(R.id.iv_print_image);
        // bitmapOf gives null for anything but a BitmapDrawable, and qrText passes null through,
        // so the wait holds until a decodable QR bitmap is shown.
        AppRun.waitFor("the QR image", () -> qrText(bitmapOf(image.getDrawable())) != null);
        String qr = qrText(bitmapOf(image.getDrawable()));
        // The decoded text doubles as the failure message, so a mismatch shows what the code held.
        assertTrue(qr, qr.contains("shopid=1&id=MB-1001"));

        // The directory is fetched once and reused, so the empty check and the two-file check look
        // at the same place.
        File dir = print.getExternalFilesDir("labels");
        // No printer chosen yet: printing is refused and nothing is printed.
        tap(print, R.id.tv_print_do);
        assertEquals(print.getString(R.string.pleaseconnectprinter), ShadowToast.getTextOfLatestToast());
        // labels fails on a null listing, so zero here means the directory exists and holds no
        // PNG.
        assertEquals(0, labels(dir).length);

        tap(print, R.id.tv_print_connect);
        AppRun.waitFor("connected", () -> print.getString(R.string.connectprintersuccess)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppRun.visibleText(print.getWindow().getDecorView()).contains("Label-Printer-01"));

        ((TextView) print.findViewById(R.id.et_product_printer_labelWH)).setText("40");
        ((TextView) print.findViewById(R.id.et_product_printer_count)).setText("2");
        tap(print, R.id.tv_print_do);
        AppRun.waitFor("printed", () -> print.getString(R.string.printsuccess)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        File[] files = labels(dir);
        // One PNG per copy, so the count entered above (2) gives two files.
        assertEquals(2, files.length);
        for (File f : files) {
            BufferedImage label = ImageIO.read(f);
            // 40 mm at the printer's 203 dpi.
            assertEquals(320, label.getWidth());
            // Every copy must carry exactly the text shown in the on-screen QR image.
            assertEquals(qr, qrText(label));
        }

        // Leaving through the title bar keeps the size and count; disconnecting keeps the printer.
        tap(print, R.id.tv_print_disconnect);
        tap(print, R.id.btn_tb_left);
        // The settings file is named by the app_name string and opened private, the same file the
        // print screen writes.
        SharedPreferences prefs = print.getSharedPreferences(print.getString(R.string.app_name), Context.MODE_PRIVATE);
        assertEquals("40", prefs.getString("LastPrinterStandards", null));
        assertEquals("2", prefs.getString("LastPrinterCount", null));
        assertEquals("Label-Printer-01", prefs.getString("LastPrinterName", null));
    }

    /** AppUtils.tryAcquireClick takes taps half a second apart on the wall clock. */
    static void tap(Activity a, int id) throws InterruptedException {
        // pace comes before the click so consecutive taps are not swallowed by the click guard.
        AppRun.pace();
        a.findViewById(id).performClick();
    }

    /** The app's start up to the point where Welcome has the server's config ('global'). */
    static void start() throws Exception {
        AppRun.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppRun.open(launch);
        // A non-null image path is used as the sign that the server's config has been stored.
        AppRun.waitFor("the server's config", () -> AppConfig.getInstance().getImagePath() != null);
    }

    private static File[] labels(File dir) {
        // listFiles returns null when the directory is missing or unreadable; assertNotNull turns
        // that into a test failure.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".png"));
        assertNotNull(files);
        // Sorting gives a stable order, since listFiles promises none.
        Arrays.sort(files);
        return files;
    }

    private static Bitmap bitmapOf(Drawable d) {
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static String qrText(Bitmap b) {
        if (b == null) {
            return null;
        }
        // One ARGB int per pixel, rows packed with a stride equal to the width.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return decode(px, b.getWidth(), b.getHeight());
    }

    private static String qrText(BufferedImage im) {
        // Passing a null array makes getRGB allocate one of width × height, scanned with the image
        // width as stride.
        int[] px = im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
        return decode(px, im.getWidth(), im.getHeight());
    }

    private static String decode(int[] px, int w, int h) {
        try {
            // HybridBinarizer thresholds the luminance and MultiFormatReader tries each supported
            // format; any failure, including no code found, is caught below.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, px)))).getText();
        } catch (Exception e) {
            // null means no code could be read, which the polling waits treat as not ready yet.
            return null;
        }
    }
}
