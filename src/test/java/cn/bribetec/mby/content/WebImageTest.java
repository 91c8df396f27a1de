/*
 * Loads a news page, then acts as the page script by calling the web view's image bridge directly:
 * it hands over the page's two image URLs and opens the second. The started image browser must
 * show the second of two, load both into its pager, and on save write one file whose bytes equal
 * the image the stub server serves.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.frames.ShowImageFromWebActivity;
import stubserver.StubServer;

/** A web page's image tapped (news page) opens in the image browser, which saves it to the phone. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebImageTest {

    /** What the page's script does through the web view's bridge "imageListener". */
    private static void pageCalls(Activity a, String method, String arg) throws Exception {
        // Takes the object registered as imageListener on the screen's first web view and calls
        // its one-String method by reflection, standing in for the page's script.
        Object bridge = shadowOf(AppRun.first(a.getWindow().getDecorView(), WebView.class)).getJavascriptInterface("imageListener");
        // setAccessible lets the call go through even when the bridge class or method is not
        // public.
        Method m = bridge.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    @Test
    public void tapPageImageThenSaveIt() throws Exception {
        Activity main = Ui.home();
        Ui.click(main, "行业资讯");
        Activity news = Ui.next(main);
        Ui.waitForWebText(news, "全棉府绸与有机棉最受欢迎");
        String first = StubServer.baseUrl() + "/admin/upload/news/news1.png";
        String second = StubServer.baseUrl() + "/admin/upload/news/news2.png";
        // setImages comes before openImage, so the browser gets the whole list and the index of
        // the opened image, which gives 2/2 below.
        pageCalls(news, "setImages", "[\"" + first + "\",\"" + second + "\"]");
        pageCalls(news, "openImage", second);

        Intent i = AppRun.nextStarted(news);
        assertEquals(ShowImageFromWebActivity.class.getName(), i.getComponent().getClassName());
        Activity browser = AppRun.open(i);
        assertEquals("2/2", ((android.widget.TextView) browser.findViewById(R.id.tv_image_index)).getText().toString());
        // Laid out so the pager creates its pages before the wait begins.
        Ui.layout(browser);
        ViewGroup pager = browser.findViewById(R.id.vp_image_browser);
        AppRun.waitFor("the images shown", () -> {
            for (int p = 0; p < pager.getChildCount(); p++) {
                if (!(((ImageView) pager.getChildAt(p).findViewById(R.id.pv_show_image)).getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            // Both pages must exist and each must hold a bitmap; a pager with fewer children
            // returns false even if the pages it has show images.
            return pager.getChildCount() == 2;
        });

        File dir = new File(Environment.getExternalStorageDirectory(), "ImagesFromWebView");
        Ui.click(browser, "保存");
        AppRun.waitFor("the image saved", () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one file is expected in the folder after this single save.
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        try (InputStream in = new URL(second).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved[0].toPath()));
        }
    }
}
