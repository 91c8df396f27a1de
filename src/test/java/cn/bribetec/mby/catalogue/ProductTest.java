/*
 * Drives the product detail screen end to end under Robolectric against the stub server. It covers
 * favourites, the cart and order-now popups, picking colours, sample requests, related and
 * same-supplier listings, and poster sharing. Most tests start from openPoplin, which logs the
 * seed account in and opens the first product of the 全棉府绸 search. They then act through the Cat
 * and AppRun helpers and assert on toasts, started intents or screen text. Toast checks go through
 * toast(), which clears the recorded toast after each match so repeated identical messages are
 * told apart.
 */
package cn.bribetec.mby.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bribetec.mby.AppRun;
import cn.bribetec.mby.AppTestRunner;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.LoginActivity;
import cn.bribetec.mby.frames.NewShopOrderActivity;
import cn.bribetec.mby.frames.ProductColorActivity;
import cn.bribetec.mby.frames.ProductPosterActivity;
import cn.bribetec.mby.frames.ProductColorAddCartActivity;
import cn.bribetec.mby.frames.ProductRelationActivity;
import cn.bribetec.mby.frames.ProfileCartActivity;
import cn.bribetec.mby.frames.SameCompanyRecommendActivity;
import cn.bribetec.mby.frames.SamplesActivity;
import cn.bribetec.mby.frames.ProductActivity;
import cn.bribetec.mby.frames.SearchResultActivity;

/**
 * The paused looper keeps posted work queued until the test idles it. The h4000dp qualifier gives
 * a 4000dp-tall screen, so rows far down a page are laid out without scrolling.
 */
@RunWith(AppTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h4000dp")
public class ProductTest {

    /** Logs in, then home ▸ 全棉府绸 ▸ the first result: the product's detail. */
    static ProductActivity openPoplin() throws Exception {
        Cat.server();
        Cat.pause();
        AppRun.loginSeed();
        Activity main = Cat.main();
        // The tile must be on screen before tapText can find it, so its text is awaited first.
        Cat.waitText(main, "全棉府绸");
        Cat.tapText(main, "全棉府绸");
        SearchResultActivity list = Cat.next(main);
        Cat.waitText(list, "MB-1001");
        // Item 0 of the first GridView under the results container is the first result; MB-1001
        // having appeared shows the grid has loaded.
        Cat.tapItem(AppRun.first(list.findViewById(R.id.gv_search), GridView.class), 0);
        ProductActivity product = Cat.next(list);
        // The product code is awaited before returning, so callers can assert on the detail's text
        // at once.
        Cat.waitText(product, "MB-1001");
        return product;
    }

    static boolean favoured(ProductActivity p) {
        View star = ((TitleBar) p.findViewById(R.id.tb_product)).getRightView();
        // The star's state is read from the drawable resource its background was created from:
        // cb_favor means favoured, anything else means not.
        return shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.cb_favor;
    }

    static void toast(String text) {
        // String.valueOf turns a missing toast into "null", so the check stays false instead of
        // throwing until a matching toast is shown.
        AppRun.waitFor("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Clearing the recorded toasts means the next toast() call for the same text passes only
        // on a new toast; without it, the second 操作成功 wait would match the first toast at once.
        ShadowToast.reset();
    }

    /** The detail shows the product; the star toggles the favourite; add to cart sends the line; order now opens checkout. */
    @Test
    public void detailFavouriteCartAndOrder() throws Exception {
        ProductActivity product = openPoplin();
        String shown = Cat.text(product);
        assertTrue(shown, shown.contains("全棉府绸") && shown.contains("¥18.50") && shown.contains("杭州四季青面料档口"));

        // The starting state is read, not assumed, so the test works whichever way the seed data
        // sets the favourite. Two taps flip it and flip it back, leaving it as found.
        boolean was = favoured(product);
        Cat.tap(((TitleBar) product.findViewById(R.id.tb_product)).getRightView());
        toast("操作成功");
        assertNotEquals(was, favoured(product));
        Cat.tap(((TitleBar) product.findViewById(R.id.tb_product)).getRightView());
        toast("操作成功");
        assertEquals(was, favoured(product));

        Cat.tap(product.findViewById(R.id.btn_product_add_cart));
        // Add to cart opens a popup window; the quantity goes into its bulk count field before the
        // popup's own add button is tapped.
        View options = Cat.popup().getContentView();
        ((EditText) options.findViewById(R.id.et_large_cargo_count)).setText("30");
        Cat.tap(options.findViewById(R.id.tv_opts_add_cart));
        toast("操作成功");

        Cat.tap(product.findViewById(R.id.btn_product_order_now));
        options = Cat.popup().getContentView();
        ((EditText) options.findViewById(R.id.et_large_cargo_count)).setText("40");
        Cat.tap(options.findViewById(R.id.tv_opts_order_now));
        // Order now ends by starting checkout instead of toasting. The intent carries a
        // serializable list of pre-confirmed lines, one for this single product.
        Intent order = AppRun.nextStarted(product);
        assertEquals(NewShopOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(1, ((java.util.List<?>) order.getSerializableExtra("ORDER_PRECONFIRM")).size());
    }

    /** Logged out, the star and add to cart ask for a login; logged in, a count below the bulk range is refused. */
    @Test
    public void loginGateAndCountOutOfRange() throws Exception {
        // No login here: the test starts logged out and walks the same path as openPoplin by hand,
        // so the detail is reached without a session.
        Activity main = Cat.main();
        Cat.waitText(main, "全棉府绸");
        Cat.tapText(main, "全棉府绸");
        SearchResultActivity list = Cat.next(main);
        Cat.waitText(list, "MB-1001");
        Cat.tapItem(AppRun.first(list.findViewById(R.id.gv_search), GridView.class), 0);
        ProductActivity product = Cat.next(list);
        Cat.waitText(product, "MB-1001");
        Cat.tap(product.findViewById(R.id.btn_product_add_cart));
        // Each gated action starts LoginActivity instead of doing its work; the star's tap is
        // checked separately below.
        assertEquals(LoginActivity.class.getName(), AppRun.nextStarted(product).getComponent().getClassName());
        Cat.tap(((TitleBar) product.findViewById(R.id.tb_product)).getRightView());
        assertEquals(LoginActivity.class.getName(), AppRun.nextStarted(product).getComponent().getClassName());

        // openPoplin now logs the seed account in and opens a fresh detail screen.
        product = openPoplin();
        Cat.tap(product.findViewById(R.id.btn_product_add_cart));
        View options = Cat.popup().getContentView();
        ((EditText) options.findViewById(R.id.et_large_cargo_count)).setText("10");
        Cat.tap(options.findViewById(R.id.tv_opts_add_cart));
        // A count of 10 is refused, while 30 and 40 are accepted elsewhere in this class, so 10
        // lies below the bulk range.
        toast("数量不在允许的范围内");
        // A refused count leaves the options popup open for correction.
        assertTrue(Cat.popup().isShowing());
    }

    /** 选择色号: the series' colours; next needs a pick; the picked colours need counts; then they go to the cart. */
    @Test
    public void coloursToCart() throws Exception {
        ProductActivity product = openPoplin();
        Cat.tap(product.findViewById(R.id.tv_product_colors));
        ProductColorActivity colours = Cat.next(product);
        Cat.waitText(colours, "B02");
        assertTrue(Cat.text(colours).contains("W01"));
        // Next with nothing ticked is refused with a toast and opens no new screen.
        Cat.tap(colours.findViewById(R.id.tv_product_color_add_cart_next));
        toast("请选择商品");
        // Ticks every colour's single-select box in the grid, so both B02 and W01 move on to the
        // count screen.
        for (View box : Cat.all(colours.findViewById(R.id.gv_product_color), R.id.cb_single_select)) {
            Cat.tap(box);
        }
        Cat.tap(colours.findViewById(R.id.tv_product_color_add_cart_next));
        ProductColorAddCartActivity picked = Cat.next(colours);
        Cat.waitText(picked, "B02");
        assertTrue(Cat.text(picked).contains("W01"));
        Cat.tap(picked.findViewById(R.id.tv_product_color_add_cart_next));
        // The refusal is matched only by its prefix, which names the first colour line; the rest
        // of the message is not pinned down.
        AppRun.waitFor("a refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("第1个色号"));
        // Every selected colour line gets 30, a count accepted as bulk for this product.
        for (View count : Cat.all(picked.findViewById(R.id.lv_selected_color_product), R.id.et_large_cargo_count)) {
            ((EditText) count).setText("30");
        }
        Cat.tap(picked.findViewById(R.id.tv_product_color_add_cart_next));
        Intent cart = null;
        // Polls for up to twenty seconds of wall-clock time, because the cart opens only after the
        // add request returns. If nothing starts in time, cart stays null and the assertion line
        // fails with a NullPointerException.
        for (long end = System.currentTimeMillis() + 20000; cart == null && System.currentTimeMillis() < end; ) {
            AppRun.waitFor("", () -> true);
            cart = AppRun.nextStarted(picked);
        }
        assertEquals(ProfileCartActivity.class.getName(), cart.getComponent().getClassName());
    }

    /** The banner's 样卡 row: a count is needed; then the sample goes to the basket and the basket opens. */
    @Test
    public void sampleRequest() throws Exception {
        ProductActivity product = openPoplin();
        Cat.tapText(product, "样卡");
        // The 样卡 row opens a dialog, taken as the latest dialog Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Cat.tap(dialog.findViewById(R.id.btn_sample_create));
        // Create with an empty count is refused and the dialog stays open, so the same dialog's
        // field is filled next.
        toast("请输入商品数量");
        ((EditText) dialog.findViewById(R.id.et_sample_count)).setText("2");
        Cat.tap(dialog.findViewById(R.id.btn_sample_create));
        Intent basket = null;
        for (long end = System.currentTimeMillis() + 20000; basket == null && System.currentTimeMillis() < end; ) {
            AppRun.waitFor("", () -> true);
            basket = AppRun.nextStarted(product);
        }
        assertEquals(SamplesActivity.class.getName(), basket.getComponent().getClassName());
        // A successful request dismisses the dialog as the basket opens.
        assertFalse(dialog.isShowing());
    }

    /** The banner's 推荐 row lists related products; 同供应商推荐 lists the supplier's others. */
    @Test
    public void relatedAndSameSupplier() throws Exception {
        ProductActivity product = openPoplin();
        Cat.tapText(product, "推荐");
        ProductRelationActivity related = Cat.next(product);
        Cat.waitText(related, "MB-1002");
        // The related listing includes MB-1002 and leaves out MB-1003.
        assertFalse(Cat.text(related).contains("MB-1003"));

        Cat.tap(product.findViewById(R.id.tv_product_same_company));
        SameCompanyRecommendActivity same = Cat.next(product);
        Cat.waitText(same, "MB-2003");
        String shown = Cat.text(same);
        assertTrue(shown, shown.contains("MB-1002") && shown.contains("MB-2001"));
        // The same-supplier list leaves out both MB-1003 and the product being viewed, MB-1001.
        assertFalse(shown, shown.contains("MB-1003") || shown.contains("MB-1001"));
    }

    /** 分享海报: the server's poster PNG shows; QQ shares a PNG of it, WeChat its address. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void posterAndShare() throws Exception {
        ProductActivity product = openPoplin();
        Cat.tap(product.findViewById(R.id.tv_product_poster));
        ProductPosterActivity poster = Cat.next(product);
        ImageView image = poster.findViewById(R.id.iv_poster_image);
        // Waits for a bitmap whose height to width ratio is 7:5, tested in integers as height × 10
        // == width × 14. A 500 × 700 bitmap, for example, gives 7000 on both sides. Native
        // graphics mode makes the decoded PNG keep its real size, which this check needs.
        AppRun.waitFor("the poster", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() * 10 == ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() * 14);

        // The first title-bar button is share; it is kept because it is tapped again for the
        // second channel.
        View share = Cat.barButtons(poster, R.id.tb_product_poster).get(0);
        Cat.tap(share);
        Cat.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_qq));
        // The share arrives as a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent send = AppRun.nextStarted(poster).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the stream through the poster's content resolver and decoding it proves the URI
        // points at a readable image.
        assertTrue(BitmapFactory.decodeStream(poster.getContentResolver().openInputStream(png)).getWidth() > 0);

        Cat.tap(share);
        Cat.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_wx));
        send = AppRun.nextStarted(poster).getParcelableExtra(Intent.EXTRA_INTENT);
        // The WeChat share sends text rather than a file, and its link names this poster's shop
        // and product.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("poster&shopid=1&proid=101"));
    }
}
