package cn.bribetec.mby.scan_func.view;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

/**
 * What a scanning screen gives CaptureFragmentHandler, which hands it each decoded code.
 */
public interface CaptureHost {

    void onDecodeResult(Result result, Bitmap barcode);

    Handler getHandler();

    ViewFinderView getViewfinderView();

    void drawViewfinder();
}
