/*
 * Walks home ▸ 活动 ▸ one promotion, checking the promotion titles in the list and the text inside
 * the detail's web page, using the Ui helpers.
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
public class ActivitiesTest {

    /** Home ▸ 活动: the promotions list, then one promotion's page. */
    @Test
    public void readActivitiesFromHome() throws Exception {
        Activity main = Ui.home();
        Ui.click(main, "活动");
        Activity list = Ui.next(main);
        // Waiting for one title first ensures the list has loaded before all its text is read.
        Ui.waitForText(list, "新店开业");
        String t = Ui.text(list);
        assertTrue(t, t.contains("开春采购节") && t.contains("满一千减五十"));

        Ui.click(list, "新店开业");
        Activity detail = Ui.next(list);
        Ui.waitForWebText(detail, "到店免费领取面料样卡");
    }
}
