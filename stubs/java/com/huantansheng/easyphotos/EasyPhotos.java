// Stand-in for EasyPhotos (com.huantansheng.easyphotos), not served by any registry; own code written from the app's callers.
package com.huantansheng.easyphotos;

import android.app.Activity;

import com.huantansheng.easyphotos.Builder.AlbumBuilder;
import com.huantansheng.easyphotos.engine.ImageEngine;

/** Picks photos through the system picker (PhotoPickActivity); the result extra RESULT_PHOTOS holds Photo items. */
public class EasyPhotos {
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";

    public static AlbumBuilder createAlbum(Activity activity, boolean showCamera, ImageEngine imageEngine) {
        return new AlbumBuilder(activity, imageEngine);
    }
}
