// Stand-in for EasyPhotos (com.huantansheng.easyphotos), not served by any registry; own code written from the app's callers.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Opens the system image picker, copies the picked images to cache files and returns them as Photo items under RESULT_PHOTOS. */
public class PhotoPickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // The EasyPhotos album shows its own photo grid, but here picking is handed to the
            // system's ACTION_GET_CONTENT picker.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<Photo> photos = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) copy(data.getClipData().getItemAt(i).getUri(), photos);
            } else if (data.getData() != null) {
                copy(data.getData(), photos);
            }
        }
        if (photos.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos));
        }
        finish();
    }

    private void copy(Uri uri, ArrayList<Photo> photos) {
        File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + photos.size() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("no stream for " + uri);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            photos.add(new Photo(file.getAbsolutePath()));
        } catch (IOException e) {
            file.delete();
        }
    }
}
