/*
 * Edits the logged-in seed account's e-mail through the profile screen, reached from the More
 * tab's header. The change is checked in three places: the success toast, the stub server's stored
 * account read through LoginTest.serverAccount, and a freshly opened profile screen. The login has
 * to precede startMain so that the header opens PersonActivity rather than the login gate.
 */
package cn.bribetec.mby.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.PersonActivity;
import cn.bribetec.mby.frames.fragments.MoreFragment;

@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileTest {

    /** More header → profile; the edited e-mail is sent ('personal_information' op 1), saved and shown again. */
    @Test
    public void editProfile() throws Exception {
        LoginTest.loginSeed(false);
        MainActivity main = LoginTest.startMain();
        LoginTest.click(main.findViewById(R.id.tab_bottom_btn_more));
        AppRun.waitFor("More tab", () -> main.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getSimpleName()) != null);
        LoginTest.click(main.findViewById(R.id.tv_more_login));
        Intent it = AppRun.nextStarted(main);
        assertEquals(PersonActivity.class.getName(), it.getComponent().getClassName());

        Activity person = AppRun.open(it);
        // The screen fills from the server, so waiting for the seed account's name guards the
        // field reads below.
        AppRun.waitForText(person, "张三");
        assertEquals("文三路100号", ((android.widget.TextView) person.findViewById(R.id.tv_person_company_detail2)).getText().toString());
        // nanoTime makes the address new on each run, so the server check cannot pass on a value
        // left by an earlier run.
        String email = "u" + System.nanoTime() + "@example.com";
        ((EditText) person.findViewById(R.id.et_person_email2)).setText(email);
        LoginTest.click(((TitleBar) person.findViewById(R.id.tb_person)).getRightView());
        AppRun.waitFor("saved", () -> person.getString(R.string.OPERATE_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(email, LoginTest.serverAccount(AppRun.PHONE).get("email"));

        // A new PersonActivity must load the e-mail again, which shows it was saved and not just
        // kept in the old screen's field.
        Activity again = AppRun.open(new Intent(main, PersonActivity.class));
        assertEquals(email, ((EditText) again.findViewById(R.id.et_person_email2)).getText().toString());
    }
}
