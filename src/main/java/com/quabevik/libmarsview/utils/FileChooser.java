/*
 * open takes the page's callback and params, stores them, and either asks for the storage
 * permission or starts the system picker; onPermissionGranted reruns open with the stored pair,
 * and onActivityResult delivers the picked URI. The waiting callback is static, so it is shared by
 * all instances and outlives the chooser that stored it until it is answered or releaseResources
 * drops it. The host must forward permission grants and activity results to these methods.
 */
package com.quabevik.libmarsview.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;

/**
 * Answers the page's &lt;input type=file&gt; with a document picked through the system picker. Reading
 * storage needs its permission first (48054); the page's request that waited for it goes on to
 * the picker once it is granted.
 */
public class FileChooser {
    private static final int REQUEST_PICK = 48056;
    /**
     * Answered at most once: answer sets it to null after delivering.
     */
    private static ValueCallback<Uri[]> pending;
    private static WebChromeClient.FileChooserParams pendingParams;
    private final Activity activity;

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    /** Drops a page request left over from a closed page. */
    public static void releaseResources() {
        pending = null;
        pendingParams = null;
    }

    public boolean open(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // An unanswered earlier request gets null, a cancel, before it is replaced.
        answer(null);
        pending = callback;
        pendingParams = params;
        if (!PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionHelper.getInstance().requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 48054);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        String[] types = params == null ? null : params.getAcceptTypes();
        intent.setType(types != null && types.length > 0 && !types[0].isEmpty() ? types[0] : "*/*");
        try {
            activity.startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            // No app can handle the picker, so the page gets null at once.
            answer(null);
        }
        return true;
    }

    public void onPermissionGranted(int requestCode) {
        ValueCallback<Uri[]> callback = pending;
        // Cleared before calling open, otherwise open's first step would answer this very callback
        // with null.
        pending = null;
        if (callback != null) {
            open(callback, pendingParams);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK) {
            // A cancel or a missing URI gives null, a pick a one-element array; other request
            // codes are ignored.
            answer(resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null);
        }
    }

    private static void answer(Uri[] result) {
        if (pending != null) {
            pending.onReceiveValue(result);
            pending = null;
        }
    }
}
