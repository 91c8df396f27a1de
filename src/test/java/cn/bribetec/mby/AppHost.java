package cn.bribetec.mby;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.frames.MainActivity;

/**
 * The host's part of a start: runs the app from the manifest's launcher against the replacement
 * server, follows each screen it opens, writes a PNG of it to target/screens/ and prints its text.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Activity welcome = AppRun.launch();
        show(welcome, 1);
        Intent next = AppRun.nextStarted(welcome);
        if (next == null) {
            // The app ships no config.dat, so Welcome refuses to enter; the try begins behind that check.
            System.out.println("Welcome: " + AppRun.dialogText());
            next = new Intent(welcome, MainActivity.class);
        }
        Activity main = AppRun.open(next);
        AppRun.waitFor("the home page", () -> AppRun.visibleText(main.getWindow().getDecorView()).contains("精选推荐"));
        layout(main.getWindow().getDecorView());
        AppRun.waitFor("the home images", () -> imagesShown(main.getWindow().getDecorView()));
        show(main, 2);
        assertEquals(MainActivity.class, main.getClass());
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** Whether every image view on screen has its picture. */
    static boolean imagesShown(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return true;
        }
        if (v instanceof ImageView) {
            return ((ImageView) v).getDrawable() != null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (!imagesShown(((ViewGroup) v).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    static void show(Activity a, int n) throws Exception {
        View root = a.getWindow().getDecorView();
        layout(root);
        Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + a.getClass().getSimpleName() + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + AppRun.visibleText(root));
    }
}
