/*
 * Turns an image file into a downsampled, JPEG-compressed data URI string. compressToDataUri calls
 * decodeSampled, which reads the image bounds first and then decodes with a sample size that
 * calculateInSampleSize derives against a 480 by 800 target.
 */
package cn.bribetec.mby.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/*
Base64图片压缩
 */
public class ImageCompressor {

    // 计算一个inSampleSize的合适值，重点在于对原始图片进行降采集以加载内存够用的图片
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // 源图片的宽度
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // A ratio is computed only when a side exceeds its target; otherwise 1 keeps full size.
        // Example: 1080 by 1920 gives round(2.25)=2 and round(2.4)=2, so 2; 3000 by 4000 gives 6
        // and 5, so the smaller, 5.
        if (width > reqWidth || height > reqHeight) {
            // 计算出实际宽度和目标宽度的比率
            int widthRatio = Math.round((float) width / (float) reqWidth);
            int heightRatio = Math.round((float) height / (float) reqHeight);
            // 取宽度和高度比例中较小的那个
            inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

    //获取压缩后的图片
    public static Bitmap decodeSampled(String path) {

        // 首先不加载图片,仅获取图片尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();

        /**
         * 当inJustDecodeBounds设为true时,BitmapFactory.decodeFile(String path, BitmapFactory.Options options)
         * 并不会真的加载图片，仅仅会获取到图片宽高等基本信息
         */

        options.inJustDecodeBounds = true;

        // 不加载图片
        BitmapFactory.decodeFile(path, options);

        // Width and height are compared with 480 and 800 separately, with no allowance for a
        // landscape image.
        options.inSampleSize = ImageCompressor.calculateInSampleSize(options, 480, 800);// 调用上面定义的方法计算inSampleSize值
        // 使用获取到的inSampleSize再次解析图片
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the chosen sample size; BitmapFactory returns null
        // when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }


    //获得dataUri
    public static String compressToDataUri(String path) {

        Bitmap bitmap = ImageCompressor.decodeSampled(path);
        //第一步:bitmap转byte数组

        ByteArrayOutputStream baos = new ByteArrayOutputStream();//io流
        // JPEG quality 40 out of 100; the byte count logged next is the JPEG size, before Base64
        // grows it by about a third.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        byte[] bytes = baos.toByteArray();

        Log.d("d", "压缩后的大小=" + bytes.length);
        //第二步:生成data uri
        String coverBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        // Base64.DEFAULT inserts line breaks in the encoded text, and the prefix marks it as JPEG
        // data.
        coverBase64 = "data:image/jpeg;base64," + coverBase64;

        return coverBase64;
    }

}
