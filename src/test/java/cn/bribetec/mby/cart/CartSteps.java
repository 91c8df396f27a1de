package cn.bribetec.mby.cart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.DataRequester;
import stubserver.StubServer;

/** Steps shared by the cart, checkout and order tests (helpers only; no tests here). */
final class CartSteps {

    private CartSteps() {
    }

    /** Starts the app from its launcher (the config fetch), then logs in with the seed account. */
    static void startAndLogin() throws Exception {
        AppRun.launch().finish();
        AppRun.loginSeed();
    }

    /** Empties the seed account's cart through the app's delete operation (earlier tests may have left lines). */
    static void emptyCart() {
        List<cn.bribetec.mby.data.BaseData> lines = new ArrayList<>();
        for (Map<String, Object> ln : cart()) {
            cn.bribetec.mby.data.OptionData d = new cn.bribetec.mby.data.OptionData();
            d.setProtype(num(ln.get("protype")).intValue());
            d.setProId(num(ln.get("proid")).longValue());
            d.setSysId(num(ln.get("sysid")).longValue());
            lines.add(d);
        }
        if (!lines.isEmpty()) {
            send(cn.bribetec.mby.common.HttpModule.buildShoppingOperate(lines.toArray(new cn.bribetec.mby.data.BaseData[0]), 0));
        }
    }

    static Number num(Object o) {
        return o instanceof Number ? (Number) o : o == null ? 0 : Double.valueOf(o.toString());
    }

    /** Sends one request the way the app's screens do and waits for its answer. */
    static void send(String body) {
        AtomicBoolean done = new AtomicBoolean();
        new DataRequester(body, new ApiClient.ApiCallback() {
            public void onFailure(int code) {
                throw new AssertionError("network failure " + code);
            }

            public void onDataError(int code, String msg) {
                throw new AssertionError(code + " " + msg);
            }

            public void onSuccess(int code, String msg, Object data) {
                done.set(true);
            }
        }).fetchAndLog();
        AppRun.waitFor("answer to " + body, done::get);
    }

    /** Places an in-app-paid order for shop 1 with these lines (as the order screen sends it); returns its id. */
    static long placeOrder(cn.bribetec.mby.data.OptionData... lines) {
        return placeOrder(1, lines);
    }

    /** Places an order with this pay type (1 in the app, 3 at the shop) for shop 1; returns its id. */
    static long placeOrder(int payType, cn.bribetec.mby.data.OptionData... lines) {
        cn.bribetec.mby.data.ShopData2 shop = new cn.bribetec.mby.data.ShopData2();
        shop.setShopId("1");
        shop.setShopLevel(payType);
        shop.setShopType(2);
        shop.setShopImage("2030-01-01 10:00");
        for (cn.bribetec.mby.data.OptionData ln : lines) {
            shop.getOptions().add(ln);
        }
        AppRun.waitFor("the addresses loaded after login", () -> cn.bribetec.mby.data.UserSession.getInstance().getDefaultAddress(false) != null);
        long addressId = cn.bribetec.mby.data.UserSession.getInstance().getDefaultAddress(false).getAddressId();
        send(cn.bribetec.mby.common.HttpModule.buildOrderCreate(java.util.Collections.singletonList(shop), addressId));
        return ((Number) orders().get(0).get("orderid")).longValue();
    }

    static String text(Activity a) {
        return AppRun.visibleText(a.getWindow().getDecorView());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The showing dialog that has a view with this id, or null. */
    static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Lays the screen out so lists build their rows. */
    static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
        AppRun.elapse(0);
    }

    /** The row of a list whose text contains s, or null. */
    static View row(Activity a, ListView list, String s) {
        layout(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (AppRun.visibleText(c).contains(s)) {
                return c;
            }
        }
        return null;
    }

    /** Every view under root that is a TextView with exactly this text. */
    static List<TextView> withText(View root, String s) {
        List<TextView> out = new ArrayList<>();
        collect(root, s, out);
        return out;
    }

    private static void collect(View v, String s, List<TextView> out) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), s, out);
            }
        }
    }

    // ---- the replacement server's store, read as the app's answers left it ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> account() {
        Map<String, Map<String, Object>> accounts = (Map<String, Map<String, Object>>) field(StubServer.store(), "accounts");
        return accounts.get(AppRun.PHONE);
    }

    /** A copy of the seed account's cart, taken under the lock the server answers under. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> cart() {
        synchronized (StubServer.store()) {
            return new ArrayList<>((List<Map<String, Object>>) account().get("_cart"));
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> orders() {
        return (List<Map<String, Object>>) field(StubServer.store(), "orders");
    }

    static Map<String, Object> order(long id) {
        for (Map<String, Object> o : orders()) {
            if (((Number) o.get("orderid")).longValue() == id) {
                return o;
            }
        }
        return null;
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
