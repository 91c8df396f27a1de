/*
 * Adapts Glide to the EasyPhotos ImageEngine interface, so the picker loads bitmaps, photos and
 * GIFs through Glide. One shared instance is created lazily under a class lock and returned by
 * getInstance.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

public class GlideImageLoader implements com.huantansheng.easyphotos.engine.ImageEngine {

    private static GlideImageLoader instance;

    private GlideImageLoader() {
    }

    /**
     * The lock is taken only while instance is still null, and the inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static GlideImageLoader getInstance() {
        if (instance == null) {
            synchronized (GlideImageLoader.class) {
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public Bitmap getCacheBitmap(Context context, String path, int targetW, int targetH) throws InterruptedException, ExecutionException {
        // Blocks the calling thread until Glide has loaded the image at targetW by targetH. Glide
        // rejects this blocking get on the main thread, and load failures surface as
        // ExecutionException.
        return Glide.with(context)
                .asBitmap()
                .load(path)
                .submit(targetW, targetH)
                .get();

    }

    @Override
    public void loadPhoto(Context context, String url, ImageView imageView) {
        // A 300 ms cross-fade from whatever the view showed before to the loaded image.
        com.bumptech.glide.request.transition.DrawableCrossFadeFactory option = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder(300)
                .setCrossFadeEnabled(true)
                .build();
        Glide.with(context)
                .load(url)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(option))
                .into(imageView);
    }


    @Override
    public void loadGif(Context context, String url, ImageView imageView) {
        com.bumptech.glide.request.transition.DrawableCrossFadeFactory option = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder(300)
                .setCrossFadeEnabled(true)
                .build();
        Glide.with(context)
                .asGif()
                .load(url)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(option))
                .into(imageView);
    }

    @Override
    public void loadGifAsBitmap(Context context, String url, ImageView imageView) {
        // asBitmap decodes a GIF as one still frame, so no animation plays.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(imageView);
    }


}
