// Stand-in for EasyPhotos (com.huantansheng.easyphotos), not served by any registry; own code written from the app's callers.
package com.huantansheng.easyphotos.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/** The image loader the album is given (the app's GlideImageLoader). */
public interface ImageEngine {
    void loadPhoto(Context context, String path, ImageView imageView);

    void loadGifAsBitmap(Context context, String path, ImageView imageView);

    void loadGif(Context context, String path, ImageView imageView);

    Bitmap getCacheBitmap(Context context, String path, int width, int height) throws Exception;
}
