/*
 * Registers a new account through the four-page pager inside LoginActivity and then logs in with
 * it. The stub server's store is used both to read the SMS code the server was asked to send and
 * to check the saved account. The region table is filled first because step three's area picker
 * reads provinces from RegionDatabase. Pages are found by a view they contain rather than by
 * position, while currentItem reports the shown step as an index from 0 to 3, so each click's
 * effect is checked as a page index. The static helpers are shared with PasswordResetTest.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.DataSync;
import cn.bribetec.mby.common.RegionDatabase;
import cn.bribetec.mby.controls.PickerView;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.fragments.LoginFragment;
import cn.bribetec.mby.services.ChinaAddressService;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RegisterTest {

    /** Four steps: phone + SMS code (a wrong code is refused), password, company/area/categories, done; then the account logs in. */
    @Test
    public void registerAndLogIn() throws Exception {
        AppRun.startServer();
        fillRegions();
        // Same nanoTime scheme as the reset test but with prefix 139, so the two tests draw phones
        // from different ranges.
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
        Activity login = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        LoginTest.click(login.findViewById(R.id.tv_login_goto_register));
        ViewGroup pager = login.findViewById(R.id.vp_reg);
        AppRun.waitFor("the steps", () -> page(pager, R.id.et_verify_phone) != null);

        // 1. phone and SMS code
        View verify = page(pager, R.id.et_verify_phone);
        ((TextView) verify.findViewById(R.id.et_verify_phone)).setText(phone);
        LoginTest.click(verify.findViewById(R.id.tv_verify_get_code));
        AppRun.waitFor("the SMS", () -> sms(phone) != null);
        String code = sms(phone);
        // Next is clicked only after the code is also cached on the device under the phone number.
        AppRun.waitFor("the code kept on the device", () -> DataSync.loadCacheObject().has(phone));
        ((CheckBox) verify.findViewById(R.id.cb_reg_agree)).setChecked(true);
        ((TextView) verify.findViewById(R.id.et_verify_code)).setText(code.equals("101010") ? "202020" : "101010");
        LoginTest.click(verify.findViewById(R.id.btn_reg_next_step));
        assertEquals(login.getString(R.string.VERIFY_CODE_ERROR), ShadowToast.getTextOfLatestToast());
        // A wrong code must keep the pager on page 0.
        assertEquals(0, currentItem(pager));
        ((TextView) verify.findViewById(R.id.et_verify_code)).setText(code);
        LoginTest.click(verify.findViewById(R.id.btn_reg_next_step));
        assertEquals(1, currentItem(pager));

        // 2. password
        AppRun.waitFor("password step", () -> page(pager, R.id.et_reg_pwd_set) != null);
        View pwd = page(pager, R.id.et_reg_pwd_set);
        ((TextView) pwd.findViewById(R.id.et_reg_pwd_set)).setText("654321");
        ((TextView) pwd.findViewById(R.id.et_reg_pwd_confirm)).setText("654321");
        LoginTest.click(pwd.findViewById(R.id.btn_reg_next_step));
        assertEquals(2, currentItem(pager));

        // 3. company, area (AddressPicker) and categories
        AppRun.waitFor("info step", () -> page(pager, R.id.et_reg_info_name) != null);
        View info = page(pager, R.id.et_reg_info_name);
        // Step three is expected to show the phone entered in step one.
        assertEquals(phone, ((TextView) info.findViewById(R.id.et_reg_info_phone)).getText().toString());
        ((TextView) info.findViewById(R.id.et_reg_info_name)).setText("李四");
        ((TextView) info.findViewById(R.id.et_reg_info_company)).setText("测试布行");
        ((TextView) info.findViewById(R.id.et_reg_info_company_detail)).setText("针织面料");
        TextView area = info.findViewById(R.id.tv_reg_info_company_area);
        LoginTest.click(info.findViewById(R.id.btn_reg_submit));
        // Submitting before an area is chosen must be refused with the PERSON_INFO_LIMIT toast.
        assertEquals("no area yet", login.getString(R.string.PERSON_INFO_LIMIT), ShadowToast.getTextOfLatestToast());
        LoginTest.click(area);
        // The address picker is a popup window rather than a dialog, so it is found among the
        // window manager's root views.
        View popup = popup(login, R.id.pv_province);
        ((PickerView) popup.findViewById(R.id.pv_province)).setSelected("上海市");
        // Choosing the province is expected to fill the area as province, city and a further part,
        // so only the prefix is checked.
        AppRun.waitFor("area", () -> area.getText().toString().startsWith("上海市 上海市 "));
        // Ticking the first box in each group supplies at least one product and one major
        // selection for the submit.
        firstBox(info.findViewById(R.id.rl_survey_products_content)).setChecked(true);
        firstBox(info.findViewById(R.id.rl_survey_major_content)).setChecked(true);
        LoginTest.click(info.findViewById(R.id.btn_reg_submit));
        AppRun.waitFor("done step", () -> currentItem(pager) == 3);
        // The account the server stored under the new phone, read straight from its store.
        Map<String, Object> acct = LoginTest.serverAccount(phone);
        assertEquals("测试布行", acct.get("company"));
        assertTrue(String.valueOf(acct.get("addr")).startsWith("上海市 上海市 "));

        // 4. done: back to login, and the new account logs in
        LoginTest.click(page(pager, -1));
        // The login fragment, found by its class's simple name, must be visible again before its
        // fields are filled.
        AppRun.waitFor("login form", () -> login.findViewById(R.id.btn_login) != null
                && ((LoginActivity) login).getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName()).isVisible());
        ((TextView) login.findViewById(R.id.et_login_account)).setText(phone);
        ((TextView) login.findViewById(R.id.et_login_pwd)).setText("654321");
        LoginTest.click(login.findViewById(R.id.btn_login));
        AppRun.waitFor("logged in", login::isFinishing);
    }

    /** Runs the region fill that MainActivity starts (ChinaAddressService) and waits for it. */
    static void fillRegions() {
        // The service is created and sent one start command directly, with flags 0 and start id 1.
        Robolectric.buildService(ChinaAddressService.class).create().startCommand(0, 1);
        AppRun.waitFor("regions", () -> {
            // A new RegionDatabase is opened on each poll and released in finally, and a query
            // that throws counts as not filled yet.
            RegionDatabase db = new RegionDatabase(RuntimeEnvironment.getApplication());
            try {
                return !db.getAllProvinces().isEmpty();
            } catch (Exception e) {
                return false;
            } finally {
                db.release();
            }
        });
    }

    /** The SMS code the server was asked to send to phone (the message the user receives). */
    static String sms(String phone) {
        // Scans the server log in order and returns the first sms entry for this phone; it returns
        // null while none is logged, which is what the waits poll for.
        for (Map<String, Object> e : StubServer.store().log()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) e.get("data");
            if ("sms".equals(e.get("what")) && phone.equals(String.valueOf(data.get("phone")))) {
                return String.valueOf(data.get("smsCode"));
            }
        }
        return null;
    }

    /** The pager page holding a view with the id (-1: the page with no ids, the done page). */
    static View page(ViewGroup pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            // With -1, a page matches when it has none of the three step fields, which leaves only
            // the done page; otherwise the first page containing the id is returned, or null if
            // none is attached.
            if (id == -1 ? p.findViewById(R.id.et_verify_phone) == null && p.findViewById(R.id.et_reg_pwd_set) == null
                    && p.findViewById(R.id.et_reg_info_name) == null : p.findViewById(id) != null) {
                return p;
            }
        }
        return null;
    }

    static int currentItem(ViewGroup pager) {
        return ((android.support.v4.view.ViewPager) pager).getCurrentItem();
    }

    static View popup(Activity a, int id) {
        // Every root view attached through the activity's window manager, which includes popup
        // windows.
        List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        for (View v : roots) {
            if (v.findViewById(id) != null) {
                return v;
            }
        }
        // Fails the test at once instead of returning null, reporting the missing view's id.
        throw new AssertionError("no popup with the view " + id);
    }

    /**
     * Depth-first search that returns the first CheckBox in child order, or null when the subtree
     * has none.
     */
    static CheckBox firstBox(View v) {
        if (v instanceof CheckBox) {
            return (CheckBox) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox b = firstBox(((ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
