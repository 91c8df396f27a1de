// Stand-in for the Qiyu customer-service SDK (com.qiyukf.unicorn.api), not served by any registry; own code written from the app's callers. The chat service is not rebuilt.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface UnicornImageLoader {
    Bitmap loadImageSync(String uri, int width, int height);

    void loadImage(String uri, int width, int height, ImageLoaderListener listener);
}
