/*
 * Drives the app from its home screen into the news list, checks that one listed item shows its
 * title, summary and date, then taps that item and waits for its body text in the opened screen's
 * web view.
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
public class NewsTest {

    /** Home ▸ 资讯: the news list, then one item's page. */
    @Test
    public void readNewsFromHome() throws Exception {
        Activity main = Ui.home();
        Ui.click(main, "资讯");
        Activity list = Ui.next(main);
        // Waits on a known item first, since the list fills in only after the server answers;
        // reading the text any earlier could miss the rows.
        Ui.waitForText(list, "轻纺城开市公告");
        String t = Ui.text(list);
        assertTrue(t, t.contains("春夏面料流行趋势") && t.contains("今年春夏，天然纤维面料继续走俏。") && t.contains("2024-03-01"));

        Ui.click(list, "春夏面料流行趋势");
        Activity content = Ui.next(list);
        Ui.waitForWebText(content, "全棉府绸与有机棉最受欢迎");
    }
}
