/*
 * Prints a product's QR-code image on a label printer through PrinterBridge. initData reads the
 * product ids, restores the last printer address from SharedPreferences and creates printerManager
 * with printerListener. initViews restores the label size and copy count, loads the QR code and
 * wires the connect, disconnect and print buttons. Printer callbacks reach printerListener, which
 * posts the UI work through handler; onPrinterConnected, onConnectFailed and the print-result
 * methods then update the status text, toasts and the progress dialog. Label settings are saved
 * when the title bar's left button closes the screen, the printer address is saved on disconnect,
 * and onDestroy closes the printer and drops pending posts.
 */
package cn.bribetec.mby.frames;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.bribetec.base.ui.UIEditText;
import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.syrovia.printer.IDzPrinter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("InflateParams")
public class ProductPrintActivity extends UMBaseActivity {

    /**
     * Created with the activity, so it posts to the main thread; printerListener routes every UI
     * change through it.
     */
    private final Handler handler = new Handler();
    private com.syrovia.label.PrinterBridge printerManager;
    /**
     * Restored from preferences in initData, set by onPrinterConnected, written back by
     * savePrinterInfo, and used by the connect button to reopen the same printer.
     */
    private IDzPrinter.PrinterAddress connectedPrinter = null;
    private int printerMode = -1;
    /**
     * A value of -1 keeps the setting out of the bundle built by buildPrintBundle; the same holds
     * for printSpeed and gapType.
     */
    private int printDensity = -1;
    private int printSpeed = -1;
    private int gapType = -1;
    private Button statusView = null;
    private AlertDialog progressDialog = null;

    private UIEditText labelSizeInput;
    private UIEditText countInput;
    private UIImageView printImage;
    private UITextView connectButton;
    private UITextView disconnectButton;
    private UITextView printButton;
    private DisplayImageOptions displayOptions;

    private long proId;
    private long shopId;
    private long refereeId;

    private String printUrl;
    private ImageLoader imageLoader;

    /**
     * Only non-default values are added: negative settings, a direction of 0 and a copy count of 1
     * or less are left out, so buildPrintBundle(1, 0) with every setting at -1 returns an empty
     * bundle.
     */
    private Bundle buildPrintBundle(int printNum, int printDirection) {
        Bundle bundle = new Bundle();
        if (printDensity >= 0) {
            bundle.putInt("PRINT_DENSITY", printDensity);
        }
        if (printSpeed >= 0) {
            bundle.putInt("PRINT_SPEED", printSpeed);
        }
        if (gapType >= 0) {
            bundle.putInt("GAP_TYPE", gapType);
        }
        if (printDirection != 0) {
            bundle.putInt("PRINT_DIRECTION", printDirection);
        }
        if (printNum > 1) {
            bundle.putInt("PRINT_COPIES", printNum);
        }
        return bundle;
    }

    private void printBitmap(Bitmap bitmap, Bundle bundle) {
        // The label size field must hold a decimal number, or nothing is printed. The same value
        // is used for both sides, so the label is square.
        double labelSize;
        try {
            labelSize = Double.parseDouble(labelSizeInput.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Width and height are both the parsed label size.
        printerManager.startJob(labelSize, labelSize, 0);
        // The bitmap is inset 3 from the left and 2 from the top and sized labelSize - 6 by
        // labelSize - 2; for 30 that is 24 by 28, leaving 3 on each side and ending at the bottom
        // edge.
        printerManager.drawBitmap(bitmap, 3.0, 2.0,
                labelSize - 6.0, labelSize - 2.0, 0xC0);
        // Commits the job started above; the result comes back through onPrintProgress.
        printerManager.commitJob();
    }

    private final com.syrovia.label.PrinterBridge.PrintCommands printerListener =
            new com.syrovia.label.PrinterBridge.PrintCommands() {
                @Override
                public void onStateChange(IDzPrinter.PrinterAddress printer, IDzPrinter.PrinterState state) {
                    // Only Disconnected, Connected and Connected2 are acted on; any other state,
                    // such as Connecting, changes nothing here.
                    switch (state) {
                        case Disconnected:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onConnectFailed();
                                }
                            });
                            break;
                        case Connected:
                        case Connected2:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPrinterConnected(printer);
                                }
                            });
                            break;
                    }
                }

                @Override
                public void onPrinterDiscovery(IDzPrinter.PrinterAddress printer, IDzPrinter.PrinterInfo status) {

                }

                @Override
                public void onPrintProgress(IDzPrinter.PrinterAddress printer, Object data,
                                      IDzPrinter.PrintProgress progress, Object extra) {
                    // Only Success and Failed lead to UI changes; other progress values are
                    // ignored.
                    switch (progress) {
                        case Success:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPrintSuccess();
                                }
                            });
                            break;
                        case Failed:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onPrintFailed();
                                }
                            });
                            break;
                    }
                }

                @Override
                public void onProgressInfo(IDzPrinter.ProgressInfo progressInfo, Object o) {

                }
            };

    /**
     * Keeps the printer address so a later disconnect saves it and the connect button can reopen
     * it directly.
     */
    private void onPrinterConnected(IDzPrinter.PrinterAddress printer) {
        dismissProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.connectprintersuccess),
                Toast.LENGTH_SHORT).show();
        connectedPrinter = printer;
        String text = getResources().getString(R.string.printer) +
                getResources().getString(R.string.chinesecolon);
        StringBuilder builder = new StringBuilder(text);
        // The status shows the printer label and colon, then the printer's name and model on separate lines.
        builder.append(printerManager.getPrinterInfo().deviceName).append("\n");
        builder.append(printerManager.getPrinterInfo().modelName);
        statusView.setText(builder.toString());
    }

    private void showConnecting(IDzPrinter.PrinterAddress printer, boolean showDialog) {
        // Puts together the status text: the connecting string, the printer name in brackets, then
        // the printer string.
        String name = printer.name;
        // Falls back to the MAC address when the name is null or empty.
        if (TextUtils.isEmpty(name)) {
            name = printer.mac;
        }
        String text = getResources().getString(R.string.nowisconnectingprinter) +
                "[" + name + "]";
        String message = text + getResources().getString(R.string.printer);
        // The connect button passes false, so that path only updates the status text.
        if (showDialog) {
            showProgressDialog(message);
        }
        statusView.setText(message);
    }

    /**
     * A dialog that is already showing is reused with a new title, so repeated connects do not
     * stack dialogs; it cannot be cancelled and closes only through dismissProgressDialog.
     */
    private void showProgressDialog(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(message);
        } else {
            progressDialog = new AlertDialog.Builder(ProductPrintActivity.this)
                    .setCancelable(false)
                    .setTitle(message)
                    .show();
        }
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        // Without extras the three ids stay 0.
        if (bundle != null) {
            proId = bundle.getLong("poster_pro_id");
            shopId = bundle.getLong("poster_shop_id");
            refereeId = bundle.getLong("poster_referee_id");
        }

        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)
                .showImageOnFail(R.drawable.img_error)
                .cacheInMemory(true).cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader = ImageLoader.getInstance();

        SharedPreferences preferences = getSharedPreferences(
                getResources().getString(R.string.app_name), MODE_PRIVATE);
        // These keys are the ones savePrinterInfo writes.
        String mac = preferences.getString("LastPrinterMac", null);
        String name = preferences.getString("LastPrinterName", null);
        String type = preferences.getString("LastPrinterType", null);
        // The type is read back with Enum.valueOf, so it must be a constant name of AddressType.
        // savePrinterInfo writes addressType.toString().
        IDzPrinter.AddressType addressType = TextUtils.isEmpty(type) ? null :
                Enum.valueOf(IDzPrinter.AddressType.class, type);
        // A printer is remembered only when mac, name and type are all present; otherwise the
        // connect button falls back to openPrinter(null).
        connectedPrinter = mac == null || name == null || addressType == null ? null :
                new IDzPrinter.PrinterAddress(name, mac, addressType);
        // The bridge gets printerListener, so every state and print callback flows back into this
        // activity.
        printerManager = com.syrovia.label.PrinterBridge.BridgeFactory.create(printerListener);
    }

    private void initViews() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.tb_product_print);
        titleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View view) {
                // Settings are saved only on this path, before the screen closes.
                saveSettings();
                finish();
            }

            @Override
            public void onRightClick(View view, boolean prepare) {

            }
        });
        labelSizeInput = (UIEditText) findViewById(R.id.et_product_printer_labelWH);
        countInput = (UIEditText) findViewById(R.id.et_product_printer_count);
        SharedPreferences preferences = getSharedPreferences(
                getResources().getString(R.string.app_name), MODE_PRIVATE);
        String standards = preferences.getString("LastPrinterStandards", null);
        String count = preferences.getString("LastPrinterCount", null);
        // Both saved values must be present for either to be restored; otherwise the defaults 30
        // and 1 are used.
        if (standards != null & count != null) {
            labelSizeInput.setText(standards);
            countInput.setText(count);
        } else {
            labelSizeInput.setText("30");
            countInput.setText("1");
        }

        printImage = (UIImageView) findViewById(R.id.iv_print_image);
        printUrl = HttpModule.buildQrCodeUrl(String.valueOf(shopId), String.valueOf(proId),
                String.valueOf(refereeId));
        imageLoader.displayImage(printUrl, printImage, displayOptions,
                AppUtils.getImageListener());

        connectButton = (UITextView) findViewById(R.id.tv_print_connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // With a remembered printer, the connecting text is shown without a dialog, and
                // only when printerManager.openPrinterByAddress accepts it. When it returns false, nothing further
                // happens.
                if (connectedPrinter != null) {
                    if (printerManager.openPrinterByAddress(connectedPrinter)) {
                        showConnecting(connectedPrinter, false);
                        return;
                    }
                } else {
                    // With no remembered printer the bridge is asked to open one with a null
                    // argument, and no connecting text is shown from here.
                    printerManager.openPrinter(null);
                }
            }
        });

        disconnectButton = (UITextView) findViewById(R.id.tv_print_disconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // Saves the address before closing, so the next launch can reconnect without a
                // search; with no connected printer the earlier saved values stay.
                savePrinterInfo();
                printerManager.closePrinter();
                // Same close-then-quit order as onDestroy.
                printerManager.quit();
            }
        });

        statusView = (Button) findViewById(R.id.btn_print_status);
        printButton = (UITextView) findViewById(R.id.tv_print_do);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // isPrinterReady shows its own toast when it returns false.
                if (isPrinterReady()) {
                    // Takes the bitmap currently shown in printImage, which is the loaded QR code
                    // once loading has finished.
                    Bitmap bitmap = ((BitmapDrawable) printImage.getDrawable()).getBitmap();
                    if (bitmap != null) {
                        // Each copy is a separate job with a one-copy bundle, so a count of 3
                        // sends three jobs. A count of 0 or less sends none, and so does a
                        // non-integer count.
                        int count;
                        try {
                            count = Integer.parseInt(countInput.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        for (int i = 0; i < count; i++) {
                            // Each job gets a one-copy bundle holding only the density, speed and
                            // gap settings that are set.
                            printBitmap(bitmap, buildPrintBundle(1, 0));
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the raw field text, numeric or not; printBitmap and the print button parse it when
     * they use it.
     */
    private void saveSettings() {
        SharedPreferences preferences = getSharedPreferences(
                getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("LastPrinterStandards",
                labelSizeInput.getText().toString());
        editor.putString("LastPrinterCount",
                countInput.getText().toString());
        editor.apply();
    }

    private void savePrinterInfo() {
        SharedPreferences preferences = getSharedPreferences(
                getResources().getString(R.string.app_name), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (connectedPrinter != null) {
            editor.putString("LastPrinterMac", connectedPrinter.mac);
            editor.putString("LastPrinterName", connectedPrinter.name);
            editor.putString("LastPrinterType", connectedPrinter.addressType.toString());
        }
        // apply writes in the background; when connectedPrinter is null nothing is changed.
        editor.apply();
    }

    private void onPrintSuccess() {
        dismissProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.printsuccess),
                Toast.LENGTH_SHORT).show();
    }

    private void onPrintFailed() {
        dismissProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.printfailed),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * A null or Disconnected state asks the user to connect, Connecting asks them to wait, and any
     * other state counts as ready with no toast.
     */
    private boolean isPrinterReady() {
        IDzPrinter.PrinterState state = printerManager.getPrinterState();
        int resId = -1;
        if (state != null && !state.equals(IDzPrinter.PrinterState.Disconnected)) {
            if (state.equals(IDzPrinter.PrinterState.Connecting)) {
                resId = R.string.waitconnectingprinter;
            } else {
                return true;
            }
        } else {
            resId = R.string.pleaseconnectprinter;
        }
        Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT).show();
        return false;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so showProgressDialog always builds a new
        // one afterwards.
        progressDialog = null;
    }

    private void onConnectFailed() {
        dismissProgressDialog();
        Toast.makeText(this, getResources().getString(R.string.connectprinterfailed),
                Toast.LENGTH_SHORT).show();
        // Clearing the status removes the printer name or connecting text that was shown.
        statusView.setText("");
    }


    /**
     * On API 23 and later, coarse location is requested at runtime when not yet granted; the
     * answer comes back to onRequestPermissionsResult with request code 11.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 11);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_product_print);
        // The request is made before the printer bridge is created in initData.
        requestLocationPermission();
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Closes and quits the printer, then removes queued posts so no callback runs against the
        // views after the activity is gone.
        printerManager.closePrinter();
        printerManager.quit();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 11: {
                // An empty result array, as when the request is interrupted, counts as denied;
                // every outcome leaves the screen unchanged.
                int grantResult = grantResults.length > 0 ? grantResults[0]
                        : PackageManager.PERMISSION_DENIED;
                switch (grantResult) {
                    case PackageManager.PERMISSION_GRANTED:
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
