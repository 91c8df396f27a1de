/*
 * Shows a bottom popup where the user enters a quantity for a product option, sees a price that
 * PriceRangeUtils recomputes on each keystroke, adds process, quality and packaging notes, and
 * then either adds to cart or orders now. show copies the product, its price ranges and a
 * pieces-per-tiao setting into static fields, attaches text watchers, and then restores any
 * earlier choice from the OptionData. With no sample cut there is a single count field; otherwise
 * a sample field and a large-cargo field clear each other, and knitType records which one was last
 * used. Both confirm buttons check the count for that mode and hand a Bundle to the listener.
 * Closing without confirming reports the partial entry through onPopupDismissed.
 */
package cn.bribetec.mby.frames;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.frames.BaseActivity;
import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.PriceRangeUtils;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.PriceRangeData;
import cn.bribetec.mby.data.ProductDetailData;

import java.util.ArrayList;

/**
 * Popup for choosing order quantity and requirements. All state is kept in static fields, so only
 * one popup can be open at a time, and each call to show overwrites the previous popup's state.
 */
public class OptionsPopup {
    /**
     * Kept so that watchers and click handlers can load format strings after show returns. The
     * dismiss listener sets it to null.
     */
    private static Context context;
    /**
     * Count last parsed by a watcher or restored from the option. It is zeroed on dismiss.
     */
    private static double currentCount;
    /**
     * Price last matched for the active mode. Both confirm handlers send this value as-is and
     * never recompute it at click time.
     */
    private static double currentPrice;
    /**
     * knitType picks the mode. 0 reads countEdit under the normal rules, 1 reads countEdit as a
     * sample cut, and 2 reads largeCargoEdit. tiaoNumber is the whole tiao count typed for
     * productType 2, and is 0 in every other case.
     */
    private static int productType, knitType, tiaoNumber;
    /**
     * Unit sent with the order. It is overwritten by whichever watcher or restore branch ran last,
     * so it can be the product's unit or a price-range unit.
     */
    private static String unitName;
    /**
     * Number of pieces in one tiao. show replaces it from config, and 25 is the fallback.
     */
    private static int piecesPerTiao = 25;
    /**
     * Product passed to the latest show call. The normal-mode watcher reads its unit name again
     * from here.
     */
    private static ProductDetailData productInfo;
    /**
     * Price row and its text. Both are set by show and set to null on dismiss, which is why
     * setPriceVisible checks for null.
     */
    private static View priceLayout;
    private static TextView priceText;
    /**
     * Replaced by the product's list on each show. It is the list used for matching, unit names
     * and range checks.
     */
    private static ArrayList<PriceRangeData> priceRanges = new ArrayList<PriceRangeData>();
    /**
     * One previous-price value per mode. Each is passed into matchPriceInRange for its mode and
     * replaced by the result, and none is reset between popups.
     */
    private static double normalPriceCache = 0, samplePriceCache = 0, cargoPriceCache = 0;
    private static boolean initialized = true;
    /**
     * Whether the price row should show in two-field mode. It outlives a popup because show
     * applies its last value before any typing.
     */
    private static boolean showPrice = false;
    /**
     * True only during the dismiss call made by a confirm button, so that the dismiss listener can
     * tell a confirmed close from a cancelled one.
     */
    private static boolean confirmed = false;

    /**
     * Add-to-cart and order-now receive the full Bundle. The dismiss callback receives only the
     * count, mode, notes and price.
     */
    public interface OptionsListener {
        void onAddToCart(Bundle bdl);
        void onOrderNow(Bundle bdl);
        void onPopupDismissed(Bundle bdl);
    }

    public static void show(final Context context, boolean isPreview, OptionData option,
                            ProductDetailData productInfo, OptionsListener optListener) {

        // These assignments overwrite whatever an earlier popup left behind, and its watchers
        // share the same fields.
        OptionsPopup.context = context;
        OptionsPopup.productInfo = productInfo;
        productType = OptionsPopup.productInfo.getProductType();
        unitName = OptionsPopup.productInfo.getUnitName();
        priceRanges = OptionsPopup.productInfo.getPriceRanges();
        // A configured value of zero or less falls back to 25, so that 4 tiao always maps to a
        // positive piece count, for example 4 × 25 = 100.
        piecesPerTiao = AppConfig.getInstance().getKgChangeToTiao() <= 0 ? 25
                : AppConfig.getInstance().getKgChangeToTiao();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. The PopupWindow below then gives the view full width and its
        // content height.
        View view = inflater.inflate(R.layout.popup_new_options, null);

        priceLayout = view.findViewById(R.id.ll_pro_price);
        // Runs before any input, so the row starts visible or INVISIBLE according to the previous
        // popup's last showPrice.
        setPriceVisible(showPrice);
        priceText = (TextView) view.findViewById(R.id.tv_pro_price);

        final View largeCargoLayout = view.findViewById(R.id.ll_knit_large_cargo);
        final TextView countUnitText = (TextView) view
                .findViewById(R.id.tv_product_count_unit);
        final TextView largeCargoUnitText = (TextView) view
                .findViewById(R.id.tv_large_cargo_unit);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText countEdit = (EditText) view
                .findViewById(R.id.et_product_count);
        final EditText largeCargoEdit = (EditText) view
                .findViewById(R.id.et_large_cargo_count);

        // A value of 0 means single-field mode and the large-cargo row is hidden. Any other value
        // shows both fields, and they clear each other.
        if (option.getHasSampleCut() == 0) {
            largeCargoLayout.setVisibility(View.GONE);
            countUnitText.setText(unitName);
            countEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // With no price range on the option, typing changes nothing, so currentPrice
                    // keeps its restored value or 0.
                    if (option.getPriceRange().isEmpty()) {
                        return;
                    }
                    try {
                        currentCount = AppUtils.parseDoubleSafe(s.toString());
                        // Mode 0 matches against every range and feeds the normal cache. For
                        // example, typing 30 sets currentCount to 30 and currentPrice to the match
                        // for 30.
                        currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges, currentCount, normalPriceCache, 0);
                        normalPriceCache = currentPrice;
                        knitType = 0;
                        // Uses GONE here rather than the INVISIBLE that setPriceVisible uses, so
                        // the row's space collapses when the count is 0 or empty.
                        if (currentCount <= 0) {
                            priceLayout.setVisibility(View.GONE);
                        } else {
                            priceLayout.setVisibility(View.VISIBLE);
                        }
                        // Resets the unit to the product's own unit, since a restore branch may
                        // have left a range unit in the shared field.
                        unitName = OptionsPopup.productInfo.getUnitName();
                        String priceStr = String
                                .format(OptionsPopup.context
                                                .getResources()
                                                .getString(
                                                        R.string.product_price_fmt_knit),
                                        AppUtils.formatTwoDecimals(currentPrice), unitName);
                        priceText.setText(priceStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            largeCargoLayout.setVisibility(View.VISIBLE);
            countEdit
                    .setHint(context.getResources().getString(R.string.STR_SAMPLECUT_HINT));
            // Range type 1 supplies the sample unit and type 2 the large-cargo unit. Both are
            // captured as final values for the watchers below.
            final String countUnit = PriceRangeUtils.getPriceUnitName(priceRanges, 1);
            final String largeCargoUnit = PriceRangeUtils.getPriceUnitName(priceRanges, 2);
            // The lowest bound of the type-2 ranges, written with one decimal, goes into the
            // large-cargo label as a minimum.
            final double lowPrice = PriceRangeUtils.getLowerBound(priceRanges, 2);
            final String lowPriceStr = AppUtils.formatOneDecimal(lowPrice);
            String largeCargoUnitStr = String
                    .format(context
                                    .getResources()
                                    .getString(
                                            R.string.product_price_fmt_large_cargo_unit),
                            largeCargoUnit, lowPriceStr, largeCargoUnit);
            countUnitText.setText(countUnit);
            // For productType 2, an option with knitType 2 and a nonzero tiaoNumber gets the tiao
            // label filled with the option's number as an int and the large-cargo unit; other
            // productType 2 options get the plain tiao label. All other products get the
            // minimum-quantity label.
            largeCargoUnitText
                    .setText(productType == 2 ? option.getKnitType() == 2
                            && option.getTiaoNumber() != 0 ? String
                            .format(context
                                            .getResources()
                                            .getString(
                                                    R.string.product_price_fmt_large_cargo_tiao),
                                    AppUtils.parseIntSafe(String
                                            .valueOf(option.getNumber())), largeCargoUnit)
                            : context
                            .getResources()
                            .getString(
                                    R.string.product_price_large_cargo_tiao)
                            : largeCargoUnitStr);
            countEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // An emptied sample field leaves the price visible only when the large-cargo
                    // field still has text.
                    if (TextUtils.isEmpty(countEdit.getText().toString())) {
                        if (!TextUtils.isEmpty(largeCargoEdit.getText()
                                .toString())) {
                            showPrice = true;
                        } else {
                            showPrice = false;
                        }
                    } else {
                        // The price is only computed when ranges exist, but the other field is
                        // cleared and the price row shown either way.
                        if (!option.getPriceRange().isEmpty()) {
                            unitName = countUnit;
                            // Mode 1 matches against type-1 ranges and feeds the sample cache, and
                            // the unit switches to the sample unit.
                            currentCount = AppUtils.parseDoubleSafe(s.toString());
                            currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges, currentCount, samplePriceCache, 1);
                            samplePriceCache = currentPrice;
                            String priceStr = String
                                    .format(OptionsPopup.context
                                                    .getResources()
                                                    .getString(
                                                            R.string.product_price_fmt_knit),
                                            AppUtils.formatTwoDecimals(currentPrice), unitName);
                            priceText.setText(priceStr);
                            knitType = 1;
                        }
                        tiaoNumber = 0;
                        showPrice = true;
                        // Clearing the large-cargo field fires its own watcher. That watcher's
                        // empty branch sees this field is not empty, keeps showPrice true and
                        // resets tiaoNumber, so only one field ever holds a count.
                        largeCargoEdit.setText("");
                        // Once a positive sample count is typed, the large-cargo label goes back
                        // to the plain tiao text for tiao products.
                        if (productType == 2
                                && AppUtils.parseDoubleSafe(s.toString()) > 0)
                            largeCargoUnitText
                                    .setText(OptionsPopup.context
                                            .getResources()
                                            .getString(
                                                    R.string.product_price_large_cargo_tiao));
                    }
                    setPriceVisible(showPrice);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            largeCargoEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // An emptied large-cargo field drops any tiao count and, for tiao products,
                    // restores the plain tiao label.
                    if (TextUtils.isEmpty(largeCargoEdit.getText().toString())) {
                        if (!TextUtils.isEmpty(countEdit.getText().toString())) {
                            showPrice = true;
                        } else {
                            showPrice = false;
                        }
                        tiaoNumber = 0;
                        if (productType == 2)
                            largeCargoUnitText
                                    .setText(OptionsPopup.context
                                            .getResources()
                                            .getString(
                                                    R.string.product_price_large_cargo_tiao));
                    } else {
                        if (!option.getPriceRange().isEmpty()) {
                            unitName = largeCargoUnit;
                            currentCount = AppUtils.parseDoubleSafe(s.toString());
                            // Tiao products take whole tiao counts and price them in pieces. For
                            // example, typing 4 with 25 per tiao matches on 100 and the label
                            // shows 100 with the large-cargo unit.
                            if (productType == 2) {
                                int tiaoCount = AppUtils.parseIntSafe(s.toString());
                                currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges,
                                        tiaoCount * piecesPerTiao, cargoPriceCache, 2);
                                tiaoNumber = tiaoCount;

                                // When the text parses to 0 tiao, the label shows the plain tiao
                                // text instead of a piece count.
                                if (tiaoNumber > 0) {
                                    String priceStr = String
                                            .format(OptionsPopup.context
                                                            .getResources()
                                                            .getString(
                                                                    R.string.product_price_fmt_large_cargo_tiao),
                                                    tiaoCount * piecesPerTiao, largeCargoUnit);
                                    largeCargoUnitText.setText(priceStr);
                                } else {
                                    largeCargoUnitText
                                            .setText(OptionsPopup.context
                                                    .getResources()
                                                    .getString(
                                                            R.string.product_price_large_cargo_tiao));
                                }
                            } else {
                                // Other products match the typed count against type-2 ranges
                                // directly and never set a tiao count.
                                currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges, currentCount, cargoPriceCache, 2);
                                tiaoNumber = 0;
                            }
                            // The large-cargo cache is updated for both the tiao path and the
                            // direct path.
                            cargoPriceCache = currentPrice;
                            String priceStr = String
                                    .format(OptionsPopup.context
                                                    .getResources()
                                                    .getString(
                                                            R.string.product_price_fmt_knit),
                                            AppUtils.formatTwoDecimals(currentPrice), unitName);
                            priceText.setText(priceStr);
                            knitType = 2;
                        }
                        showPrice = true;
                        // Clearing countEdit fires its watcher, whose empty branch only sets
                        // showPrice. That branch does not touch largeCargoEdit again, so the two
                        // watchers never loop.
                        countEdit.setText("");
                    }
                    setPriceVisible(showPrice);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }
        Button titleBtn = (Button) view.findViewById(R.id.btn_title);
        // Puts the popup's first focus on the title button rather than on one of the edit fields.
        titleBtn.requestFocus();

        // 针对工艺要求，质量要求，包装要求作特殊处理
        EditText processReqEdit = (EditText) view.findViewById(R.id.et_process_req);
        // Only the process field is disabled. The quality and packaging fields stay editable.
        processReqEdit.setEnabled(false);
        AppUtils.expandTouchArea(processReqEdit);
        EditText qualityReqEdit = (EditText) view.findViewById(R.id.et_quality_req);
        AppUtils.expandTouchArea(qualityReqEdit);
        EditText pkgReqEdit = (EditText) view.findViewById(R.id.et_pkg_req);
        AppUtils.expandTouchArea(pkgReqEdit);
        TextView addCart = (TextView) view.findViewById(R.id.tv_opts_add_cart);
        // Final alias captured by both click handlers and the restore code below.
        final EditText largeCargoEdit2 = largeCargoEdit;

        addCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any click that tryAcquireClick turns down is ignored.
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // With no listener the popup just closes. The dismiss listener also skips its
                // callback because it needs a listener.
                if (optListener == null) {
                    window.dismiss();
                    return;
                }
                // Stays 0 when knitType is none of 0, 1 or 2, which then fails the count check
                // below.
                double count = 0;
                // 校验正常款数量
                if (knitType == 0) {
                    // A normal count must fall inside at least one price range.
                    count = AppUtils.parseDoubleSafe(countEdit.getText().toString());
                    if (!PriceRangeUtils.isInAnyRange(priceRanges, count)) {
                        Toast.makeText(context,
                                R.string.product_not_between_normal_number,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // 校验剪样数量
                if (knitType == 1) {
                    count = AppUtils.parseDoubleSafe(countEdit.getText().toString());
                    // A sample count must be all digits and must lie neither below nor above the
                    // first price range.
                    if (!AppUtils.isAllDigits(countEdit
                            .getText().toString())) {
                        Toast.makeText(context,
                                R.string.product_sample_limit_hint,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (PriceRangeUtils.isBelowFirstRange(priceRanges, count)) {
                        Toast.makeText(context,
                                R.string.product_not_between_normal_number,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (PriceRangeUtils.isAboveFirstRange(priceRanges, count)) {
                        Toast.makeText(context,
                                R.string.product_not_between_normal_number,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // 校验大货数量
                if (knitType == 2) {
                    if (productType == 2) {
                        // For tiao products the count is derived from tiaoNumber, not read from
                        // the field text. For example, 3 tiao gives 75 pieces at 25 per tiao.
                        count = tiaoNumber * piecesPerTiao;
                    } else {
                        count = AppUtils.parseDoubleSafe(largeCargoEdit2.getText()
                                .toString());
                    }
                    // Number format is checked only for productType 1 and 2. Other product types
                    // go straight to the type-2 range check.
                    if (productType == 1
                            && !AppUtils.isValidNumber(largeCargoEdit2.getText()
                            .toString())) {
                        Toast.makeText(context,
                                R.string.product_large_cargo_limit_hint,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (productType == 2
                            && !AppUtils.isAllDigits(largeCargoEdit2.getText()
                            .toString())) {
                        Toast.makeText(context,
                                R.string.product_large_cargo_tiao_hint,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!PriceRangeUtils.isInTypeTwoRange(priceRanges, count)) {
                        Toast.makeText(context,
                                R.string.product_not_between_normal_number,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Catches an empty or zero field, since a failed parse leaves count at or below 0.
                if (count <= 0) {
                    Toast.makeText(context, R.string.product_count_hint,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rejects counts below 1. For example, 0.5 passes the check above but fails here.
                if (count - 1 < 0) {
                    Toast.makeText(context, R.string.product_count_least_hint,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // 判断输入的数量是否有.0 和 .5
                if (knitType == 0
                        && (((int) (count * 10) % 5 != 0) || !AppUtils.isValidNumber(String
                        .valueOf(count)))) {
                    Toast.makeText(context, R.string.product_count_decimal_hint,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle bundle = new Bundle();
                // The key names the mode, so a receiver finds the count under only one of the
                // three keys.
                bundle.putDouble(
                        knitType == 0 ? "OPTIONS_COUNT"
                                : knitType == 1 ? "OPTIONS_SAMPLE_COUNT" : "OPTIONS_LARGECARGO_COUNT",
                        count);
                // Writes the tiao flag back onto the caller's OptionData as well as into the
                // Bundle.
                if (tiaoNumber > 0)
                    option.setIsTiao(1);
                else
                    option.setIsTiao(0);
                bundle.putInt("STR_OPTIONS_PRODUCT_TYPE", productType);
                bundle.putInt("OPTIONS_KINT_TYPE", knitType);
                // Sends whichever unit the last watcher or restore branch set, which follows the
                // active mode.
                bundle.putString("OPTIONS_KINT_UNIT_NAME", unitName);
                bundle.putString("OPTIONS_PROCESS", processReqEdit.getText()
                        .toString());
                bundle.putString("OPTIONS_QUALITY", qualityReqEdit.getText()
                        .toString());
                bundle.putString("OPTIONS_PACKAGE", pkgReqEdit.getText()
                        .toString());
                bundle.putDouble("OPTIONS_PRICE", currentPrice);
                bundle.putInt("STR_OPTIONS_TIAO_NUMBER", tiaoNumber);
                bundle.putInt("STR_OPTIONS_IS_TIAO", option.getIsTiao());
                optListener.onAddToCart(bundle);
                // Setting confirmed around dismiss makes the dismiss listener skip
                // onPopupDismissed for a confirmed choice. Resetting it afterwards keeps the next
                // popup from inheriting the flag.
                confirmed = true;
                window.dismiss();
                confirmed = false;
            }
        });
        TextView orderNow = (TextView) view
                .findViewById(R.id.tv_opts_order_now);
        // Applies the same checks and builds the same Bundle as add-to-cart, with the sample range
        // checks in the other order, then calls onOrderNow instead.
        orderNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) { return; }
                    if (optListener == null) {
                        window.dismiss();
                        return;
                    }
                    double count = 0;
                    // 校验正常款数量
                    if (knitType == 0) {
                        count = AppUtils.parseDoubleSafe(countEdit.getText().toString());
                        if (!PriceRangeUtils.isInAnyRange(priceRanges, count)) {
                            Toast.makeText(context,
                                    R.string.product_not_between_normal_number,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // 校验剪样数量
                    if (knitType == 1) {
                        count = AppUtils.parseDoubleSafe(countEdit.getText().toString());
                        if (!AppUtils.isAllDigits(countEdit
                                .getText().toString())) {
                            Toast.makeText(context,
                                    R.string.product_sample_limit_hint,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (PriceRangeUtils.isAboveFirstRange(priceRanges, count)) {
                            Toast.makeText(context,
                                    R.string.product_not_between_normal_number,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (PriceRangeUtils.isBelowFirstRange(priceRanges, count)) {
                            Toast.makeText(context,
                                    R.string.product_not_between_normal_number,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // 校验大货数量
                    if (knitType == 2) {
                        if (productType == 2) {
                            // Uses tiao × pieces per tiao, as in add-to-cart.
                            count = tiaoNumber * piecesPerTiao;
                        } else {
                            count = AppUtils.parseDoubleSafe(largeCargoEdit2.getText()
                                    .toString());
                        }
                        if (productType == 1
                                && !AppUtils.isValidNumber(largeCargoEdit2.getText()
                                .toString())) {
                            Toast.makeText(context,
                                    R.string.product_large_cargo_limit_hint,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (productType == 2
                                && !AppUtils.isAllDigits(largeCargoEdit2.getText()
                                .toString())) {
                            Toast.makeText(context,
                                    R.string.product_large_cargo_tiao_hint,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Every large-cargo count, tiao-derived or typed, must fall in a type-2
                        // range.
                        if (!PriceRangeUtils.isInTypeTwoRange(priceRanges, count)) {
                            Toast.makeText(context,
                                    R.string.product_not_between_normal_number,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if (count <= 0) {
                        Toast.makeText(context, R.string.product_count_hint,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (count - 1 < 0) {
                        Toast.makeText(context, R.string.product_count_least_hint,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 判断输入的数量是否有.0 和 .5
                    if (knitType == 0
                            && (((int) (count * 10) % 5 != 0) || !AppUtils.isValidNumber(String
                            .valueOf(count)))) {
                        Toast.makeText(context, R.string.product_count_decimal_hint,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putDouble(
                            knitType == 0 ? "OPTIONS_COUNT"
                                    : knitType == 1 ? "OPTIONS_SAMPLE_COUNT" : "OPTIONS_LARGECARGO_COUNT",
                            count);
                    if (tiaoNumber > 0)
                        option.setIsTiao(1);
                    else
                        option.setIsTiao(0);
                    bundle.putInt("STR_OPTIONS_PRODUCT_TYPE", productType);
                    bundle.putInt("OPTIONS_KINT_TYPE", knitType);
                    bundle.putString("OPTIONS_KINT_UNIT_NAME", unitName);
                    bundle.putString("OPTIONS_PROCESS", processReqEdit.getText()
                            .toString());
                    bundle.putString("OPTIONS_QUALITY", qualityReqEdit.getText()
                            .toString());
                    bundle.putString("OPTIONS_PACKAGE", pkgReqEdit.getText()
                            .toString());
                    bundle.putDouble("OPTIONS_PRICE", currentPrice);
                    bundle.putInt("STR_OPTIONS_TIAO_NUMBER", tiaoNumber);
                    bundle.putInt("STR_OPTIONS_IS_TIAO", option.getIsTiao());
                    // The order is handed off before the popup closes, and confirmed suppresses
                    // the dismiss callback.
                    optListener.onOrderNow(bundle);
                    confirmed = true;
                    window.dismiss();
                    confirmed = false;
            }
        });
        // Restores an earlier choice. Setting the field text fires the watchers attached above,
        // and they may already set knitType, tiaoNumber, unitName and currentPrice before the code
        // below recomputes them.
        if (option != null) {
            // The mode and tiao count come from the option and override any value left by a
            // previous popup.
            currentCount = option.getNumber();
            knitType = option.getKnitType();
            tiaoNumber = option.getTiaoNumber();
            if (currentCount > 0) {
                if (knitType == 2) {
                    unitName = PriceRangeUtils.getPriceUnitName(priceRanges, knitType);
                    // Tiao products with a saved tiao count show that count, and the price is
                    // matched on its piece total.
                    if (productType == 2 && option.getTiaoNumber() > 0) {
                        largeCargoEdit2.setText(String.valueOf(tiaoNumber));
                        currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges, tiaoNumber * piecesPerTiao,
                                cargoPriceCache, knitType);
                    } else {
                        // String concatenation of a double, so a count of 100 appears as 100.0.
                        largeCargoEdit2.setText(currentCount + "");
                        currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges, currentCount,
                                cargoPriceCache, knitType);
                    }
                    String priceStr = String.format(context
                                    .getResources().getString(R.string.product_price_fmt_knit),
                            AppUtils.formatTwoDecimals(currentPrice), unitName);
                    priceText.setText(priceStr);
                    // Moves the cursor to the end of the restored text.
                    largeCargoEdit2.setSelection(largeCargoEdit2.getText().toString().length());
                } else if (knitType == 1) {
                    unitName = PriceRangeUtils.getPriceUnitName(priceRanges, knitType);
                    // The sample restore matches type-1 ranges but passes the large-cargo cache as
                    // the previous price.
                    currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges, currentCount,
                            cargoPriceCache, knitType);
                    String priceStr = String.format(context
                                    .getResources().getString(R.string.product_price_fmt_knit),
                            AppUtils.formatTwoDecimals(currentPrice), unitName);
                    priceText.setText(priceStr);
                    countEdit.setText(currentCount + "");
                    countEdit.setSelection(countEdit.getText().toString().length());
                } else {
                    // Mode 0 keeps the product unit set at the start of show.
                    currentPrice = PriceRangeUtils.matchPriceInRange(priceRanges, currentCount,
                            cargoPriceCache, knitType);
                    String priceStr = String.format(context
                                    .getResources().getString(R.string.product_price_fmt_knit),
                            AppUtils.formatTwoDecimals(currentPrice), unitName);
                    priceText.setText(priceStr);
                    countEdit.setText(currentCount + "");
                    countEdit.setSelection(countEdit.getText().toString().length());
                }
            } else {
                // When nothing was saved, the price row is hidden entirely.
                priceLayout.setVisibility(View.GONE);
            }
            // The saved notes are restored in every case, including when the count is 0.
            String processReq = option.getProcessReq();
            processReqEdit.setText(processReq);
            String qualityReq = option.getQualityReq();
            qualityReqEdit.setText(qualityReq);
            String pkgReq = option.getPackageReq();
            pkgReqEdit.setText(pkgReq);
        }
        window.setAnimationStyle(R.style.BottomInOutAnim);
        // Touching outside closes the popup, and that close goes through the dismiss listener as a
        // cancel.
        window.setOutsideTouchable(true);
        // Focusable so the edit fields can take keyboard input. The input method mode and the
        // adjust-resize soft input mode let the keyboard show and the window resize around it.
        window.setFocusable(true);
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gray_stroke_shape));
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Final aliases for the dismiss listener.
        final EditText largeCargoEdit1 = largeCargoEdit;
        final EditText processReqEdit1 = processReqEdit;
        final EditText qualityReqEdit1 = qualityReqEdit;
        final EditText pkgReqEdit1 = pkgReqEdit;
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reports only cancelled closes, and only when someone is listening.
                if (!confirmed && optListener != null) {
                    Bundle bundle = new Bundle();
                    // If reading the count throws, the count key is left out and the rest of the
                    // Bundle is still sent.
                    try {
                        double count;
                        String countKey;
                        // Normal and sample counts are parsed with parseDoubleSafe, as on the
                        // confirm paths.
                        if (knitType == 0) {
                            count = AppUtils.parseDoubleSafe(countEdit.getText().toString());
                            countKey = "OPTIONS_COUNT";
                        } else if (knitType == 1) {
                            count = AppUtils.parseDoubleSafe(countEdit.getText().toString());
                            countKey = "OPTIONS_SAMPLE_COUNT";
                        } else {
                            // For tiao entries the count is reported in pieces. For example, 2
                            // tiao gives 50 at 25 per tiao.
                            count = tiaoNumber > 0 ? tiaoNumber * piecesPerTiao
                                    : AppUtils.parseDoubleSafe(largeCargoEdit1.getText().toString());
                            countKey = "OPTIONS_LARGECARGO_COUNT";
                        }
                        bundle.putDouble(countKey, count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A smaller Bundle than on confirm, with no product type, unit name or tiao
                    // fields.
                    bundle.putInt("OPTIONS_KINT_TYPE", knitType);
                    bundle.putString("OPTIONS_PROCESS", processReqEdit1.getText().toString());
                    bundle.putString("OPTIONS_QUALITY", qualityReqEdit1.getText().toString());
                    bundle.putString("OPTIONS_PACKAGE", pkgReqEdit1.getText().toString());
                    bundle.putDouble("OPTIONS_PRICE", currentPrice);
                    optListener.onPopupDismissed(bundle);
                }
                // Drops the activity and view references and the count and price. The price
                // caches and showPrice are kept.
                OptionsPopup.context = null;
                priceLayout = null;
                priceText = null;
                currentCount = 0;
                currentPrice = 0;
                confirmed = false;
            }
        });
        // The popup is anchored to the hosting activity's content view. Any other kind of context
        // gets no popup, although the static state has already been replaced.
        View contentView = null;
        if (context instanceof BaseActivity) {
            contentView = ((BaseActivity) context).getContentView();
        } else if (context instanceof BaseFragmentActivity) {
            contentView = ((BaseFragmentActivity) context).getContentView();
        }
        if (contentView != null)
            window.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);

    }

    /**
     * INVISIBLE keeps the row's space in the layout, unlike the GONE used by the normal-mode
     * watcher. This may only be called after show has set priceLayout.
     */
    public static void setPriceVisible(boolean visible) {
        // Does nothing once dismiss has set priceLayout to null.
        if (priceLayout != null)
            priceLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
