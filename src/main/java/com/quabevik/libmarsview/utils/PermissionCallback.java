/*
 * Receives the request code when the first permission in a result was granted.
 */
package com.quabevik.libmarsview.utils;

public interface PermissionCallback {
    void onGranted(int requestCode);
}
