package cn.bribetec.mby.scan_func.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import cn.bribetec.mby.scan_func.camera.CameraManager;
import cn.bribetec.mby.scan_func.view.CaptureHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan on the main thread: asks CameraManager for one preview frame at a time, decodes it
 * on a decode thread with zxing, and hands a found code to the host. A frame without a code asks
 * for the next one; after a code, scanning waits for restartPreviewAndDecode() or resumeScan().
 */
public final class CaptureFragmentHandler extends Handler {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CaptureHost host;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean scanning;
    private boolean quit;

    public CaptureFragmentHandler(CaptureHost host, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.host = host;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Without formats, every format zxing reads is tried.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    /** Runs on the decode thread. */
    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // No code in this frame.
        } finally {
            reader.reset();
        }
        if (result == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
        } else {
            Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            obtainMessage(DECODE_SUCCEEDED, Pair.create(result, barcode)).sendToTarget();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message message) {
        if (quit || !scanning) {
            return;
        }
        if (message.what == DECODE_SUCCEEDED) {
            scanning = false;
            Pair<Result, Bitmap> decoded = (Pair<Result, Bitmap>) message.obj;
            host.onDecodeResult(decoded.first, decoded.second);
        } else if (message.what == DECODE_FAILED) {
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    public void restartPreviewAndDecode() {
        if (!quit && !scanning) {
            scanning = true;
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
            host.drawViewfinder();
        }
    }

    public void resumeScan() {
        restartPreviewAndDecode();
    }

    public void quitSynchronously() {
        quit = true;
        CameraManager.get().stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
