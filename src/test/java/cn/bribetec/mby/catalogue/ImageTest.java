/*
 * Opens ImageActivity directly with an IMAGE_URL extra, waits until the image from the stub server
 * has loaded, and sends a tap. It then checks that the screen is finishing.
 */
package cn.bribetec.mby.catalogue;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.frames.ImageActivity;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageTest {

    /** Nothing in the app opens ImageActivity; started with IMAGE_URL it shows that image full screen, and a tap closes it. */
    @Test
    public void showsTheImageAndATapCloses() throws Exception {
        // Cat.main starts the stub server and the app, so the image URL points at the server.
        Cat.main();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("IMAGE_URL", HttpModule.getProductMiddleImageUrl("p101.png"));
        ImageActivity screen = AppRun.open(intent);
        ImageView image = screen.findViewById(R.id.zoom_image);
        // The wait ends when a decoded bitmap 240 pixels wide is set, the width of the image the
        // stub server returns.
        AppRun.waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 240);

        long t = SystemClock.uptimeMillis();
        // The tap lands at the centre of the image view.
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart make a single tap.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock 400 ms lets any delayed tap handling run before finishing is
        // checked.
        AppRun.elapse(400);
        assertTrue(screen.isFinishing());
    }
}
