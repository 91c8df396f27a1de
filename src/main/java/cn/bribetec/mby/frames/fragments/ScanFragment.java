/*
 * Shows a camera preview that decodes barcodes and QR codes, looks the scanned product up on the
 * server and shows the answer in a dialog. onResume opens the camera through initCamera, either at
 * once when the preview surface survived a pause or later from surfaceCreated, and initCamera
 * builds the CaptureFragmentHandler that drives decoding and reports back through onDecodeResult.
 * Non-empty text longer than four characters that starts with "http" is read as a link, and its
 * shopid and id query values go to fetchProductByUrl. Other non-empty text goes to handleScanText,
 * which parses labelled lines. Both paths send a request whose callback calls showProductInfo, and
 * closing that dialog restarts preview and decoding; onPause quits the handler and closes the
 * camera.
 */
package cn.bribetec.mby.frames.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.BeepVibrator;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;
import cn.bribetec.mby.scan_func.camera.CameraManager;
import cn.bribetec.mby.scan_func.decoding.CaptureFragmentHandler;
import cn.bribetec.mby.scan_func.view.CaptureHost;
import cn.bribetec.mby.scan_func.view.ViewFinderView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONObject;

/* 二维码扫码 */
public class ScanFragment extends UMBaseFragment implements SurfaceHolder.Callback, CaptureHost {

    /**
     * Created by initCamera once the camera driver opens, and set back to null in onPause, so each
     * resume builds a fresh one; getHandler hands it to the capture side.
     */
    private CaptureFragmentHandler handler;
    /**
     * Looked up in onCreateView; getViewfinderView returns it and drawViewfinder redraws it.
     */
    private ViewFinderView viewFinder;


    /**
     * Reset to null on every onResume and passed, with decodeFormats, to the handler constructor;
     * nothing in this class gives it another value.
     */
    private String characterSet;

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to choose between
     * opening the camera now and waiting for the surface callback.
     */
    private boolean surfaceReady;
    /**
     * Reset to null on each resume and handed to the handler constructor together with
     * characterSet.
     */
    private Vector<BarcodeFormat> decodeFormats;

    public ScanFragment() {
        setDiscardOnLeave(false);
    }

    /**
     * Initialize the camera.
     *
     * @param surfaceHolder the target surface for the camera
     */

    private void initCamera(SurfaceHolder surfaceHolder) {
        // If openDriver throws an IOException or RuntimeException, the method returns before any
        // handler exists, so no decoding starts until a later resume opens the camera.
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        // A handler that already exists is kept, so a repeated call does not start a second
        // decoding loop.
        if (handler == null) {
            handler = new CaptureFragmentHandler(this, decodeFormats, characterSet);
        }
    }

    /**
     * Builds one of two dialogs depending on the runtime type of obj: any value that is not a
     * JSONObject is shown through toString(), and a JSONObject fills the product layout. Both
     * dialogs call restartPreviewAndDecode when dismissed, which is what lets scanning resume
     * after a result.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showProductInfo(Object obj, final long shopid) {
        // This branch shows failure messages and the barcode-error text as plain text. Dismissing
        // the dialog in any way (OK, back, or a touch outside) restarts the preview so the next
        // code can be read.
        if (!(obj instanceof JSONObject)) {
            TextView noInfoTV = new TextView(getActivity());
            noInfoTV.setText(obj.toString());
            noInfoTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int paddingSize = getResources().getDimensionPixelOffset(R.dimen.normal_padding);
            noInfoTV.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            // COMPLEX_UNIT_PX makes setTextSize take the value from UIAttr.getUIScale as pixels,
            // with no further density conversion.
            noInfoTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(getString(R.string.small_text_size)));
            noInfoTV.setTextColor(getResources().getColor(R.color.black));
            // A positive button with a null listener still closes an AlertDialog, so OK ends up in
            // the same onDismiss path as back or an outside touch.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.str_product_attr)
                    .setView(noInfoTV)
                    .setPositiveButton(R.string.str_ok_space, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            handler.restartPreviewAndDecode();
                        }
                    })
                    .create();
            dialog.show();
            // Returning here keeps plain-text input out of the JSONObject branch below.
            return;
        }


        // Any exception while building or showing the product dialog is printed, and the method
        // ends without a dialog.
        try {
            final Dialog dialog = new Dialog(getActivity(), R.style.AppDialogStyle);
            // The instanceof check above guarantees this cast succeeds.
            JSONObject json = (JSONObject) obj;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.dialog_pro_info, null);
            // Each row below appends a JSON value to its label. A missing key gives an empty
            // value, or 0 for shopid. A missing price gives the price_unknown text, which is still
            // passed through product_price_fmt1.
            dialogView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) dialogView.findViewById(R.id.tv_product_id)).setText(getString(R.string.str_product_id) + json.optString("definedid", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_name)).setText(getString(R.string.str_product_name) + json.optString("proname", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_material)).setText(getString(R.string.str_product_material) + json.optString("component", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_weight)).setText(getString(R.string.str_product_weight) + json.optString("weight", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_width)).setText(getString(R.string.str_product_width) + json.optString("specificationname", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_price)).setText(getString(R.string.str_product_price) +
                    (String.format(getString(R.string.product_price_fmt1), json.optString("price", getString(R.string.price_unknown)))));
            ((TextView) dialogView.findViewById(R.id.tv_product_price_type)).setText(getString(R.string.str_product_price_type) + json.optString("pname", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_supply)).setText(getString(R.string.str_product_supply) + json.optString("supplystatus", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_shop_id)).setText(getString(R.string.str_product_shop_id) + json.optLong("shopid", 0));
            ((TextView) dialogView.findViewById(R.id.tv_product_shop_name)).setText(getString(R.string.str_product_shop_name) + json.optString("shopname", ""));
            ((TextView) dialogView.findViewById(R.id.tv_product_shop_contact)).setText(getString(R.string.str_product_shop_contact) + json.optString("tel", ""));

            dialogView.findViewById(R.id.btn_product_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When AppUtils.tryAcquireClick returns false, the tap is ignored and the
                    // dialog stays open.
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    dialog.dismiss();
                }
            });

            // Covers the OK button as well as back and outside touches, since each of them
            // dismisses the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    handler.restartPreviewAndDecode();
                }
            });
            dialog.setContentView(dialogView);
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The width is set on the window of the shown dialog, overriding the width from the
            // dialog style; the scaled value is rounded to whole pixels.
            lp.width = NumberUtils.roundToInt(UIAttr.getUIScale("x650"));
            dialogWindow.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 查询商品
     */
    private synchronized void handleScanText(String originalText) {
        // Parses the scanned text as lines split on "\r\n". The first line must be "label:value",
        // where the label matches str_pro_id once spaces are removed. Then the first line
        // containing the str_shop_id label supplies the shop number. With P and S standing for
        // those two labels, "P:A100\r\nS: 45" gives proStr "A100" and shopId 45. Without a shop
        // line, shopId keeps its starting value of 16.
        String text = originalText;
        // 直接扫条码的
        String aa[] = text.split("\r\n");
        boolean haveHead = false;
        String proStr = "";
        long shopId = 16;
        if (aa.length > 0) {
            // Only the text between the first and second colon becomes proStr, and it is not
            // trimmed. A first line with no colon leaves haveHead false, so the barcode-error
            // message is shown.
            String bb[] = aa[0].split(":");
            if (bb.length > 1) {
                proStr = bb[1];
                String proTag = getString(R.string.str_pro_id);// 用作验证是否商品
                // Spaces are removed from both sides before comparing, so "P :" and "P:" both
                // match.
                if (proTag.replace(" ", "").equals(bb[0].replace(" ", ""))) {
                    haveHead = true;
                    String shopIdTag = getString(R.string.str_shop_id).replace(" ", "");
                    // Every line is searched, including the first, and the loop stops at the first
                    // line that contains the shop label. If that line has no colon, shopId stays
                    // 16.
                    for (String s : aa) {
                        if (s.replace(" ", "").contains(shopIdTag)) {
                            String cc[] = s.split(":");
                            if (cc.length > 1) {
                                // The text after the colon is trimmed and must then be a plain
                                // number; otherwise the barcode-error message is shown.
                                try {
                                    shopId = Long.parseLong(cc[1].trim());
                                } catch (NumberFormatException e) {
                                    showProductInfo(getString(R.string.BARCODE_ERROR), 0);
                                    return;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (haveHead) {
            String url = HttpModule.buildProductScan(
					proStr, shopId);
            // shopId is reassigned above, so the anonymous callback needs this effectively final
            // copy.
            final long finalShopId = shopId;
            new DataRequester(url, new ApiClient.ApiCallback() {

                @Override
                public void onFailure(int statusCode) {
                    // A transport failure opens the network-error screen instead of a dialog.
                    NavigationHelper.startNetErrorForResult(getActivity());
                }

                @Override
                public void onDataError(int statusCode, String msg) {
                    // A failed lookup shows the server's message as text.
                    showProductInfo(msg, 0);
                }

                @Override
                public void onSuccess(int statusCode, String msg, Object responseObject) {
                    // showProductInfo shows the product layout only if the response object is a
                    // JSONObject, and otherwise shows its text.
                    showProductInfo(responseObject, finalShopId);
                }
            }).fetchAndLog();
        } else {// 不是商品页面
            // Reached when the first line lacks a colon or its label is not the product label.
            showProductInfo(getString(R.string.BARCODE_ERROR), 0);
        }

    }

    /**
     * 扫描网址的展示
     *
     * @param shopIdStr
     * @param proStr
     */
    private void fetchProductByUrl(String shopIdStr, String proStr) {
        // A missing (null) or non-numeric shopid query value shows the barcode-error message and
        // ends the method here, and no request is sent.
        long shopId;
        try {
            shopId = Long.parseLong(shopIdStr);
        } catch (Exception e) {
            e.printStackTrace();
            showProductInfo(getString(R.string.BARCODE_ERROR), 0);
            return;
        }
        String url = HttpModule.buildProductScan(proStr, shopId);
        new DataRequester(url, new ApiClient.ApiCallback() {

            @Override
            public void onFailure(int statusCode) {
                NavigationHelper.startNetErrorForResult(getActivity());
            }

            @Override
            public void onDataError(int statusCode, String msg) {
                showProductInfo(msg, 0);
            }

            @Override
            public void onSuccess(int statusCode, String msg, Object responseObject) {
                // shopId may be used inside the callback because it is assigned exactly once: the
                // catch branch returns, so Java treats it as effectively final.
                showProductInfo(responseObject, shopId);
            }
        }).fetchAndLog();
    }

    /**
     * Sets the title and makes the search area open the search screen; the click is dropped when
     * tryAcquireClick refuses it.
     */
    private void setupTitleBar() {
		TitleBar titleBar = (TitleBar) findChildView(R.id.tb_camera);
        titleBar.setTitle(getString(R.string.tab_bottom_scan));
		 findChildView(R.id.ll_camera_search).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 if (!AppUtils.tryAcquireClick()) {
					 return;
				 }
				 NavigationHelper.openSearch(getActivity());
			 }
		 });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onDecodeResult(Result result, Bitmap barcode) {
        BeepVibrator.getInstance().playFeedback(getActivity());
        String resultString = result.getText();
        if (resultString == null || resultString.equals("")) {
            handler.restartPreviewAndDecode();
            return;
        }
        // 条码商品信息
        String head = "";
         if (resultString.length() > 4) {
            head = resultString.substring(0, 4);
        }
        // 网址商品信息
        if (head.equals("http")) {
            fetchProductByUrl(Uri.parse(resultString).getQueryParameter("shopid"), Uri.parse(resultString)
                    .getQueryParameter("id"));
        } else {// 直接条形码
            handleScanText(resultString);

        }
    }


    /**
     * Null before the camera opens and after onPause.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }


    @Override
    public ViewFinderView getViewfinderView() {
        return viewFinder;
    }


    @Override
    public void drawViewfinder() {
        viewFinder.drawViewfinder();
    }

    /**
     * CameraManager.init runs here, before onResume and onPause call CameraManager.get(). Clearing
     * surfaceReady makes the first resume wait for surfaceCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateView(R.layout.fragment_camera);
        // 初始化
        CameraManager.init(getActivity().getApplication());
        viewFinder = (ViewFinderView) findChildView(R.id.viewfinder_view);
        surfaceReady = false;
        setupTitleBar();

        return getRootView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The handler is quit and dropped before the driver closes, and clearing it lets the next
     * initCamera build a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findChildView(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (surfaceReady) {
            // The activity was paused but not stopped, so the surface still
            // exists.
            // Therefore surfaceCreated() won't be called, so init the camera
            // here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }
        decodeFormats = null;
        characterSet = null;
        // Prepares the feedback that onDecodeResult plays through playFeedback.
        BeepVibrator.getInstance().prepareFeedback(getActivity());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The flag check lets initCamera run once per surface, even if onResume has already opened the
     * camera.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!surfaceReady) {
            surfaceReady = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume register the callback and wait for a new
        // surface.
        surfaceReady = false;
    }
}
