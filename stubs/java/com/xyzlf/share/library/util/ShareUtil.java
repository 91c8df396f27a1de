// Stand-in for the xyzlf share library (com.xyzlf.share.library), not served by any registry; own code written from the app's callers.
package com.xyzlf.share.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.xyzlf.share.library.bean.ShareEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Hands a share on to Android's own ACTION_SEND chooser; the user picks the app there, so channel (1 WeChat, 2 Moments, 8 QQ) picks no app. */
public class ShareUtil {

    public static void startShare(Activity activity, int channel, ShareEntity entity, int requestCode) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, entity.getTitle());
        String img = entity.getImgUrl();
        File file = TextUtils.isEmpty(img) ? null : new File(img);
        StringBuilder text = new StringBuilder();
        for (String s : new String[]{entity.getContent(), entity.getUrl(),
                entity.isShareBigImg() && file != null && !file.isFile() ? img : null}) {
            if (!TextUtils.isEmpty(s)) text.append(text.length() > 0 ? "\n" : "").append(s);
        }
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (file != null && file.isFile()) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        activity.startActivityForResult(Intent.createChooser(send, entity.getTitle()), requestCode);
    }

    /** Writes the bitmap as a PNG in the app's external files folder (cache folder if none) and returns its path, or null on failure. */
    public static String saveBitmapToSDCard(Context context, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getCacheDir();
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
