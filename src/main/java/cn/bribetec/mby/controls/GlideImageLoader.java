package cn.bribetec.mby.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.c_2;

import java.util.concurrent.ExecutionException;

public class GlideImageLoader implements com.huantansheng.easyphotos.b.a_2 {

    private static GlideImageLoader instance;

    private GlideImageLoader() {
    }

    /**
     * Lazily creates a single instance, using double-checked locking on the class.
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
    public Bitmap a(Context context, String path, int targetW, int targetH) throws InterruptedException, ExecutionException {
        return c_2.b(context)
                .f()
                .a(path)
                .a(targetW, targetH)
                .get();

    }

    @Override
    public void a(Context context, String url, ImageView imageView) {
        com.bumptech.glide.request.b.a_2 option = new com.bumptech.glide.request.b.a_2.a_3(300)
                .a(true)
                .a();
        c_2.b(context)
                .a(url)
                .a(com.bumptech.glide.load.resource.b.c.b(option))
                .a(imageView);
    }


    @Override
    public void c(Context context, String url, ImageView imageView) {
        com.bumptech.glide.request.b.a_2 option = new com.bumptech.glide.request.b.a_2.a_3(300)
                .a(true)
                .a();
        c_2.b(context)
                .g()
                .a(url)
                .a(com.bumptech.glide.load.resource.b.c.b(option))
                .a(imageView);
    }

    @Override
    public void b(Context context, String url, ImageView imageView) {
        c_2.b(context)
                .f()
                .a(url)
                .a(imageView);
    }


}
