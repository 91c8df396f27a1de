// Stand-in for EasyPhotos (com.huantansheng.easyphotos), not served by any registry; own code written from the app's callers.
package com.huantansheng.easyphotos.Builder;

import android.app.Activity;
import android.content.Intent;

import com.huantansheng.easyphotos.PhotoPickActivity;
import com.huantansheng.easyphotos.engine.ImageEngine;

public class AlbumBuilder {
    private final Activity activity;
    final ImageEngine imageEngine;
    String fileProviderAuthority;

    public AlbumBuilder(Activity activity, ImageEngine imageEngine) {
        this.activity = activity;
        this.imageEngine = imageEngine;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
        return this;
    }

    /** The picked photos reach the caller's onActivityResult(requestCode, RESULT_OK, data). */
    public void start(int requestCode) {
        activity.startActivityForResult(new Intent(activity, PhotoPickActivity.class), requestCode);
    }
}
