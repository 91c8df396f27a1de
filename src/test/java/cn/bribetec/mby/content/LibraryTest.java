/*
 * Browses 面料库 from home: the library's tabs and shelves of books, the 查看更多 page, one book's
 * products, then a switch to the 针织 tab back on the first library screen.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppTestRunner;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LibraryTest {

    /** Home ▸ 面料库: tabs of first-level items, books by sub-item, 查看更多 for all of one, a book's products. */
    @Test
    public void browseLibraryFromHome() throws Exception {
        Activity main = Ui.home();
        Ui.click(main, "面料库");
        Activity lib = Ui.next(main);
        Ui.waitForText(lib, "斜纹色卡");
        String t = Ui.text(lib);
        assertTrue(t, t.contains("梭织") && t.contains("针织") && t.contains("府绸") && t.contains("府绸色卡") && t.contains("¥18"));
        assertTrue(t, !t.contains("府绸提花")); // a shelf shows four books of a sub-item

        Ui.click(lib, "查看更多");
        Activity more = Ui.next(lib);
        // The page opened by 查看更多 lists 府绸提花, the book the shelf left out.
        Ui.waitForText(more, "府绸提花");
        t = Ui.text(more);
        assertTrue(t, t.contains("梭织") && t.contains("府绸") && t.contains("府绸色卡") && t.contains("¥28"));

        Ui.click(more, "府绸提花");
        Activity products = Ui.next(more);
        Ui.waitForText(products, "MB-1002");
        t = Ui.text(products);
        assertTrue(t, t.contains("府绸提花") && t.contains("全棉府绸") && !t.contains("MB-1001"));

        // The library screen is still alive under the later pages, so its 针织 tab can be tapped
        // directly.
        Ui.click(lib, "针织");
        Ui.waitForText(lib, "卫衣布色卡");
    }
}
