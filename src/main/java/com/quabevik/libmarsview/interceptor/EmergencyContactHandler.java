/*
 * Lets a page ask for one contact's phone number: handle keeps the asking view and URI, then
 * either opens the phone picker or asks for the contacts permission. The host must pass the
 * permission grant to onPermissionGranted and the picker's result to onActivityResult, which reads
 * the picked row and answers the page. Only one request waits at a time; a second call before the
 * result replaces the first, whose page then gets no answer.
 */
package com.quabevik.libmarsview.interceptor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.utils.PermissionHelper;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "mars://emergencyContact": the user picks one contact's phone number (after the contacts
 * permission, 48048), and the page gets {name, phone}, or {} when the pick is cancelled.
 */
public class EmergencyContactHandler extends UrlHandler {
    /**
     * Request code of the picker, matched in onActivityResult; it differs from the permission
     * request code.
     */
    private static final int REQUEST_PICK = 48049;
    private final Activity activity;
    private WebView pendingView;
    private Uri pendingUri;

    public EmergencyContactHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        if (!"emergencyContact".equals(action)) {
            return false;
        }
        // Kept until onActivityResult answers, since the picker's result arrives later through the
        // activity.
        pendingView = view;
        pendingUri = uri;
        if (PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
            pick();
        } else {
            PermissionHelper.getInstance().requestPermissions(activity,
                    new String[]{Manifest.permission.READ_CONTACTS}, 48048);
        }
        return true;
    }

    /**
     * Any request code starts the picker while a request waits; with nothing pending it does
     * nothing.
     */
    public void onPermissionGranted(int requestCode) {
        if (pendingView != null) {
            pick();
        }
    }

    private void pick() {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), REQUEST_PICK);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK || pendingView == null) {
            return;
        }
        Map<String, Object> contact = new LinkedHashMap<>();
        // A cancelled or empty pick skips the query and the page gets {}; the projection order
        // makes column 0 the name and column 1 the number.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // try-with-resources closes the cursor; a null cursor or no row leaves the map empty,
            // so the page again gets {}.
            try (Cursor cursor = activity.getContentResolver().query(data.getData(),
                    new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    contact.put("name", cursor.getString(0));
                    contact.put("phone", cursor.getString(1));
                }
            }
        }
        answer(pendingView, pendingUri, new JSONObject(contact));
        // Cleared after answering so a later result with the same code is ignored.
        pendingView = null;
        pendingUri = null;
    }
}
