/*
 * Taps 客服中心 in More and checks through the chat library's API that the service is running, holds
 * user info for the logged-in account, and has opened its chat window.
 */
package cn.bribetec.mby.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CustomerServiceTest {

    /** More ▸ 客服中心: the chat service is started, told who the user is, and its chat window opened. */
    @Test
    public void chatWithCustomerService() throws Exception {
        Activity main = Ui.more(AppRun.PHONE, AppRun.PASSWORD);
        // Captured before the tap, so assertNotSame proves the tap set a new user-info object.
        YSFUserInfo before = Unicorn.getUserInfo();
        Ui.click(main, "客服中心");
        assertTrue(Unicorn.isServiceAvailable());
        YSFUserInfo user = Unicorn.getUserInfo();
        assertNotSame(before, user);
        assertEquals(AppRun.PHONE, user.userId);
        // The user data is a JSON string; each expected field is matched as a "value" entry.
        assertTrue(user.data, user.data.contains("\"value\":\"张三\"") && user.data.contains("\"value\":\"13800138000\"")
                && user.data.contains("\"value\":\"示例服装有限公司\""));
        assertEquals("聊天窗口", Unicorn.getOpenedTitle());
    }
}
