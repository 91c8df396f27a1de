package com.quabevik.libmarsview.interceptor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.utils.PermissionHelper;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "mars://addressBook": answers the page with the contacts' phone numbers, [{name, phone}], after
 * the contacts permission (48050) is held.
 */
public class AddressBookInterceptor extends UrlHandler {
    private WebView pendingView;
    private Uri pendingUri;

    @Override
    protected boolean handle(WebView view, String action, Uri uri) {
        if (!"addressBook".equals(action)) {
            return false;
        }
        Context context = view.getContext();
        if (PermissionHelper.getInstance().hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            answer(view, uri, readContacts(context));
        } else if (context instanceof Activity) {
            pendingView = view;
            pendingUri = uri;
            PermissionHelper.getInstance().requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_CONTACTS}, 48050);
        }
        return true;
    }

    public void onPermissionResult(int requestCode) {
        if (pendingView != null) {
            answer(pendingView, pendingUri, readContacts(pendingView.getContext()));
            pendingView = null;
            pendingUri = null;
        }
    }

    private static JSONArray readContacts(Context context) {
        JSONArray contacts = new JSONArray();
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Map<String, Object> contact = new LinkedHashMap<>();
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                contacts.put(new JSONObject(contact));
            }
        }
        return contacts;
    }
}
