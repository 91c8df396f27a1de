package cn.bribetec.mby.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.SearchActivity;
import cn.bribetec.mby.frames.fragments.ScanFragment;
import cn.bribetec.mby.scan_func.camera.CameraManager;
import stubserver.StubServer;

/** The scan screen reads a product's code from a camera frame and shows the product. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScanTest {

    private static final int W = 640;
    private static final int H = 480;

    @Test
    public void scanProductCodes() throws Exception {
        ProductPrintTest.start();
        // The beep is a sound file the player has to know (Robolectric's media player plays nothing).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Nothing in the app shows the scan screen; it is hosted as a tab would host it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScanFragment scan = new ScanFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, scan).commitNow();
        AppRun.waitFor("the scan screen", () -> scan.isResumed());
        // The system reports the preview surface; then the camera opens and scanning starts.
        scan.surfaceCreated(((SurfaceView) scan.findChildView(R.id.preview_view)).getHolder());
        Camera cam = ReflectionHelpers.getField(CameraManager.get(), "camera");
        ShadowCamera camera = shadowOf(cam);
        waitForFrameRequest();

        // A frame without a code: nothing is shown and the next frame is asked for.
        camera.invokePreviewCallback(frame(null));
        waitForFrameRequest();
        assertNull(ShadowDialog.getLatestDialog());

        // The QR code the server puts on a product's label: a URL with shopid and id (definedid).
        camera.invokePreviewCallback(frame(StubServer.baseUrl()
                + "/webapp/product?shopid=1&id=MB-1001&proid=101&referee_id=0"));
        Dialog dialog = waitForDialog(null);
        assertTrue(text(dialog, R.id.tv_product_id).endsWith("MB-1001"));
        assertTrue(text(dialog, R.id.tv_product_name).endsWith("全棉府绸"));
        assertTrue(text(dialog, R.id.tv_product_material).endsWith("100%棉"));
        assertTrue(text(dialog, R.id.tv_product_shop_name).endsWith("杭州四季青面料档口"));

        // OK closes the dialog and scanning goes on: the text form "<product label>:id\r\n<shop label>:id".
        AppRun.pace();
        dialog.findViewById(R.id.btn_product_ok).performClick();
        waitForFrameRequest();
        camera.invokePreviewCallback(frame(host.getString(R.string.str_pro_id) + ":MB-2001\r\n"
                + host.getString(R.string.str_shop_id) + ":2"));
        Dialog second = waitForDialog(dialog);
        assertTrue(text(second, R.id.tv_product_id).endsWith("MB-2001"));
        assertTrue(text(second, R.id.tv_product_shop_name).endsWith("柯桥精品面料店"));

        // A space after the shop label's colon reads the same shop.
        AppRun.pace();
        second.findViewById(R.id.btn_product_ok).performClick();
        waitForFrameRequest();
        camera.invokePreviewCallback(frame(host.getString(R.string.str_pro_id) + ":MB-2001\r\n"
                + host.getString(R.string.str_shop_id) + ": 2"));
        Dialog third = waitForDialog(second);
        assertTrue(text(third, R.id.tv_product_shop_name).endsWith("柯桥精品面料店"));

        // The search bar above the preview opens the search.
        AppRun.pace();
        scan.findChildView(R.id.ll_camera_search).performClick();
        Intent[] next = new Intent[1];
        AppRun.waitFor("the search", () -> (next[0] = AppRun.nextStarted(host)) != null);
        assertEquals(SearchActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** Scanning asks CameraManager for the camera's next frame (one frame a request). */
    private static void waitForFrameRequest() {
        AppRun.waitFor("a frame request", () -> ReflectionHelpers.getField(CameraManager.get(), "previewHandler") != null);
    }

    private static Dialog waitForDialog(Dialog before) {
        AppRun.waitFor("the product dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d.findViewById(R.id.tv_product_id));
        return d;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A 640x480 NV21 preview frame: white, with the QR code of content (if any) in the middle. */
    private static byte[] frame(String content) throws Exception {
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, 0, W * H, (byte) 255);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        if (content != null) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 360, 360, hints);
            int left = (W - m.getWidth()) / 2;
            int top = (H - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    if (m.get(x, y)) {
                        nv21[(top + y) * W + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
