/*
 * Inflates each of the app's own layout resources under AppTheme and collects every failure, so
 * one run reports all broken layouts in a single assertion message. Layouts are found by
 * reflecting over R.layout and keeping those with a file under src/main/res/layout. The floor of
 * 190 makes the test fail if that relative path matches nothing.
 */
package cn.bribetec.mby.start;

import static org.junit.Assert.assertTrue;

import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;

/** Every layout in R.layout inflates under the app's theme with no missing class, attribute or resource. */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        List<String> failures = new ArrayList<>();
        int n = 0;
        for (Field f : R.layout.class.getFields()) {
            // R.layout also holds the libraries' layouts (appcompat, pull-to-refresh); only the app's own count here.
            if (!new File("src/main/res/layout/" + f.getName() + ".xml").isFile()) {
                continue;
            }
            n++;
            try {
                XmlResourceParser p = themed.getResources().getLayout(f.getInt(null));
                // The loop skips to the root element to read its tag. A merge root can only be
                // inflated when attached to a parent, so attachToRoot is true only for merge.
                while (p.next() != XmlPullParser.START_TAG) {
                }
                FrameLayout parent = new FrameLayout(themed);
                inflater.inflate(f.getInt(null), parent, p.getName().equals("merge"));
            } catch (Throwable t) {
                // Inflation errors often wrap their real cause, so the loop walks to the innermost
                // cause. That cause is appended only when it differs from the thrown one.
                Throwable c = t;
                while (c.getCause() != null) {
                    c = c.getCause();
                }
                failures.add(f.getName() + ": " + t + (c != t ? " <- " + c : ""));
            }
        }
        assertTrue("the app's layouts", n >= 190);
        assertTrue(n + " layouts, failing:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
