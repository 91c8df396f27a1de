/*
 * Downloads an image through the app's API service, writes it as a time-named JPEG under the given
 * folder and asks the media scanner to index it. Rx runs the request on the IO scheduler and
 * delivers the body to the main thread, where the copy loop, the toasts and the broadcast run.
 * validateArgs is a separate check that rejects only a null view.
 */
package cn.bribetec.mby.controls;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import cn.bribetec.mby.common.ApiServiceHolder;

import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import okhttp3.ResponseBody;

import rx.Subscriber;

public class ImageSaver {

    /**
     * Only view is checked; context, url and callback are not checked.
     */
    public static void validateArgs(Context context, ImageView view, String url, PhotoViewAttacher callback){
        if (view == null) {
            throw new IllegalArgumentException("argument error");
        }
    }


    public static void saveImage(String url, String path, final Context context) {
        // A failed request reaches onError and shows a failure toast; onCompleted does nothing.
        ApiServiceHolder.getInstance().getApiService().download(url)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        // The copy reads 2048-byte chunks until read returns -1.
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        try {
                            is = body.byteStream();
                            //判断路径是否存在
                            File file = new File(path);
                            // mkdir creates only the last folder of path, so its parents must
                            // already exist; if creation fails, opening the output file throws an
                            // IOException that the catch below reports.
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            //图片名字
                            File imageFile = new File(path, new Date().getTime() + ".jpg");
                            // The name is the current time in milliseconds plus ".jpg", whatever
                            // the downloaded format is.
                            fos = new FileOutputStream(imageFile);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();

                            //保存图片后发送广播通知更新数据库
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            // The scan broadcast carries a file URI, so the gallery can list the
                            // new image.
                            intent.setData(Uri.fromFile(imageFile));
                            context.sendBroadcast(intent);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
                        } finally {
                            // Both streams are closed even after a failure; errors while closing
                            // are ignored.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                }
                            }
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                });

    }

}
