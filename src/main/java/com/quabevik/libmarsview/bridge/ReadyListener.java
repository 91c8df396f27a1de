package com.quabevik.libmarsview.bridge;

/**
 * A host callback that also implements this is told when the web page closes (BaseMarsActivity.onDestroy).
 */
public interface ReadyListener {
    void onReady();
}
