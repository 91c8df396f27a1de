/*
 * Shows a bottom popup where the user enters a product quantity and production requirements, works
 * out a unit price from the product's tiered price ranges, and returns the choices in a Bundle
 * through OptionsCallback. showOptions inflates the layout, reads OptionData, and attaches text
 * watchers that reprice on every edit. It then restores earlier values, which fires those
 * watchers, and shows the popup over the host activity's content view. All state is held in static
 * fields shared by the watchers, the OK handler and the dismiss listener, so only one popup can be
 * in use at a time. The mode is 0 for normal, 1 for sample and 2 for large cargo, and it selects
 * both the price tier and the Bundle key.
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
import cn.bribetec.mby.data.BaseData;
import cn.bribetec.mby.data.OptionData;
import cn.bribetec.mby.data.OrderDetailData;
import cn.bribetec.mby.data.PriceRangeData;

import java.util.ArrayList;

/**
 * Static-only helper: every call to showOptions rebuilds the views and overwrites the shared
 * static fields below.
 */
public class ProductOptionsPopup {

    /**
     * onOptionsConfirmed gets values only after the OK button's checks pass; onOptionsDismissed
     * gets the current, unchecked field values for any other way the popup closes.
     */
    public interface OptionsCallback {
        void onOptionsConfirmed(Bundle bundle);

        void onOptionsDismissed(Bundle bundle);
    }

    /**
     * knitType is the active mode (0 normal, 1 sample, 2 large cargo). The watchers set it, and
     * both the OK handler and the dismiss listener read it.
     */
    private static int productType, knitType;
    private static double count, price;
    private static Context context;
    private static String unitName; //产品单位
    /**
     * For yarn (productType 2) the large-cargo field holds a count of 条. The priced quantity is
     * tiaoNumber * pcsPerTiao; for example, 4 条 at 25 each gives 100. Zero means the large-cargo
     * entry is not in 条.
     */
    private static int tiaoNumber;// 条数
    private static int pcsPerTiao = 25;// 多少件一条
    private static ArrayList<PriceRangeData> priceRanges = new ArrayList<>();// 阶梯价格
    private static View priceLayout;//阶梯价格的ll
    private static TextView priceText;//阶梯价格的text
    /**
     * These are passed as the previous-price argument to PriceRangeUtils.matchPriceInRange and
     * updated after each match. The dismiss listener does not reset them, so they carry over to
     * the next popup.
     */
    private static double lastKnitPrice = 0;  //上一次的普通单价
    private static double lastSamplePrice = 0;  //上一次的样册单价
    private static double lastLargeCargoPrice = 0;//上一次的大货单价
    /**
     * A working flag that each watcher rebuilds from the two fields' emptiness before passing it
     * to setPriceVisible.
     */
    private static boolean priceVisible = false;//选项中的价格显示控制
    // 由确认按钮触发的关闭：此时不再回调 onOptionsDismissed
    private static boolean suppressDismissCallback = false;

    /**
     * Convenience overload; it passes true for showQuantity, which the full method does not read.
     */
    public static void showOptions(Context context, OptionData optionData, OptionsCallback listener) {
        showOptions(context, true, optionData, listener);
    }

    /**
     * 产品选项
     *
     * @param context      activity context
     * @param showQuantity 未使用
     * @param optionData   产品选项数据
     * @param listener     回调，为 null 时只读显示
     */
    public static void showOptions(Context context, boolean showQuantity, OptionData optionData, OptionsCallback listener) {
        // Overwrites whatever an earlier popup left here. The dismiss listener later sets context
        // back to null.
        ProductOptionsPopup.context = context;
        ProductOptionsPopup.productType = optionData.getProductType();//读取产品分类（选项）
        ProductOptionsPopup.unitName = optionData.getKnitUnitName();// 单位名称（单位） 文字
        ProductOptionsPopup.priceRanges = optionData.getPriceRange();
        // Pieces per 条 come from AppConfig, falling back to 25 when the configured value is zero
        // or negative.
        ProductOptionsPopup.pcsPerTiao = AppConfig.getInstance().getKgChangeToTiao() <= 0 ? 25 : AppConfig.getInstance().getKgChangeToTiao();
        TextView productCountUnit;
        TextView productLargeCargoUnit;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_options, null);
        priceLayout = contentView.findViewById(R.id.ll_pro_price);
        priceText = (TextView) contentView.findViewById(R.id.tv_pro_price);
        productLargeCargoUnit = (TextView) contentView.findViewById(R.id.tv_large_cargo_unit);//大货的单位
        View large_cargo_layout = contentView.findViewById(R.id.ll_knit_large_cargo);//是否显示大货
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final EditText products_count = (EditText) contentView.findViewById(R.id.et_product_count);//数量
        productCountUnit = (TextView) contentView.findViewById(R.id.tv_product_count_unit);// 单位
        final EditText large_cargo_count = (EditText) contentView.findViewById(R.id.et_large_cargo_count);// 大货数量

        // A null listener means read-only: no text watchers are attached below and the large-cargo
        // row stays hidden.
        if (listener == null) {//只读显示
            large_cargo_layout.setVisibility(View.GONE);
        } else {

            // Products with a sample cut get two mutually exclusive quantity fields: the upper one
            // is priced with range type 1 (sample) and the lower one with type 2 (large cargo).
            if (optionData.getHasSampleCut() == 1) {//读取产品是否有样册（选项）
                large_cargo_layout.setVisibility(View.VISIBLE);
                products_count.setHint(ProductOptionsPopup.context.getResources().getString(R.string.STR_SAMPLECUT_HINT));

                //采购数量 单位
                final String kinit_num = PriceRangeUtils.getPriceUnitName(priceRanges, 1);
                productCountUnit.setText(kinit_num);//单位

                // 大货数量 单位
                String large_cargo = PriceRangeUtils.getPriceUnitName(priceRanges, 2);
                // The minimum large-cargo quantity is the lower bound of the type-2 range,
                // formatted to one decimal for the unit label.
                String large_min_count = AppUtils.formatOneDecimal(PriceRangeUtils.getLowerBound(priceRanges, 2));
                String large_cargo_str =
                        String.format(ProductOptionsPopup.context.getResources().getString(R.string.product_price_fmt_large_cargo_unit), large_cargo, large_min_count, large_cargo);
                // Yarn replaces the label with a 条-based text. If the stored order was already a
                // large-cargo order in 条, the label is built from the stored number.
                if (ProductOptionsPopup.productType == 2) {//盘纱类型
                    if (optionData.getKnitType() == 2 && optionData.getTiaoNumber() != 0) { //产品类型在大货
                        int tiao_str = AppUtils.parseIntSafe(String.valueOf(optionData.getNumber()));
                        large_cargo_str =
                                String.format(ProductOptionsPopup.context.getResources().getString(R.string.product_price_fmt_large_cargo_tiao), tiao_str, large_cargo);
                    } else {
                        large_cargo_str = ProductOptionsPopup.context.getResources().getString(R.string.product_price_large_cargo_tiao);
                    }
                }

                productLargeCargoUnit.setText(large_cargo_str);

                // Sample-field watcher. Any text here switches the mode to sample and empties the
                // large-cargo field, so at most one of the two quantities is active.
                products_count.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {

                        // When the field is empty, the price stays visible only if the other field
                        // still holds a quantity.
                        if (TextUtils.isEmpty(products_count.getText().toString())) {
                            if (!TextUtils.isEmpty(large_cargo_count.getText().toString())) {
                                priceVisible = true;
                            } else {
                                priceVisible = false;
                            }
                        } else {
                            // With no price ranges, the price, unit and mode are left unchanged;
                            // only the tiao reset and the clearing below still happen.
                            if (!optionData.getPriceRange().isEmpty()) {
                                unitName = kinit_num;
                                ProductOptionsPopup.count = AppUtils.parseDoubleSafe(editable.toString());

                                //sample
                                price = PriceRangeUtils.matchPriceInRange(priceRanges, count, lastSamplePrice, 1);

                                // Remembered so the next sample match gets it as the previous
                                // price.
                                lastSamplePrice = price;
                                String priceStr =
                                        String.format(ProductOptionsPopup.context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);

                                priceText.setText(priceStr);

                                knitType = 1;
                            }

                            // Clearing large_cargo_count runs that watcher's empty branch, which
                            // again resets tiaoNumber and restores the yarn label. That branch
                            // does not clear this field, so the two watchers cannot loop.
                            tiaoNumber = 0;
                            priceVisible = true;
                            large_cargo_count.setText("");
                            // For yarn, a positive sample quantity puts the large-cargo label back
                            // to its plain 条 text, since the tiao count was just dropped.
                            if (ProductOptionsPopup.productType == 2) {//盘纱类型
                                if (AppUtils.parseDoubleSafe(editable.toString()) > 0) {
                                    productLargeCargoUnit.setText(ProductOptionsPopup.context.getResources().getString(R.string.product_price_large_cargo_tiao));
                                }
                            }
                        }
                        ProductOptionsPopup.setPriceVisible(priceVisible);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                // Large-cargo watcher, the mirror of the sample watcher: text here switches the
                // mode to 2 and empties the sample field.
                large_cargo_count.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (TextUtils.isEmpty(large_cargo_count.getText().toString())) {
                            if (!TextUtils.isEmpty(products_count.getText().toString())) {
                                priceVisible = true;
                            } else {
                                priceVisible = false;
                            }

                            // An empty large-cargo field means no 条 are selected, so later code
                            // that branches on tiaoNumber > 0 treats the entry as not in 条.
                            tiaoNumber = 0;
                            if (ProductOptionsPopup.productType == 2) {//盘纱类型
                                productLargeCargoUnit.setText(ProductOptionsPopup.context.getResources().getString(R.string.product_price_large_cargo_tiao));
                            }

                        } else {
                            if (!optionData.getPriceRange().isEmpty()) {
                                unitName = large_cargo;
                                ProductOptionsPopup.count = AppUtils.parseDoubleSafe(s.toString());
                                if (ProductOptionsPopup.productType == 2) {//盘纱类型
                                    // For yarn the input is parsed as an integer 条 count and
                                    // priced on the piece total. For example, 3 条 with pcsPerTiao
                                    // 25 matches the type-2 range at 75, and the label shows 75.
                                    int kg_change = AppUtils.parseIntSafe(s.toString());
                                    ProductOptionsPopup.price = PriceRangeUtils.matchPriceInRange(priceRanges, kg_change * pcsPerTiao, lastLargeCargoPrice, 2);
                                    tiaoNumber = kg_change;
                                    if (tiaoNumber > 0) {
                                        String priceStr =
                                                String.format(ProductOptionsPopup.context.getResources().getString(R.string.product_price_fmt_large_cargo_tiao),
                                                        tiaoNumber * pcsPerTiao, large_cargo);
                                        productLargeCargoUnit.setText(priceStr);
                                    } else {
                                        productLargeCargoUnit.setText(ProductOptionsPopup.context.getResources().getString(R.string.product_price_large_cargo_tiao));
                                    }


                                } else {
                                    // Other products price the typed quantity directly, so
                                    // tiaoNumber stays 0.
                                    ProductOptionsPopup.price = PriceRangeUtils.matchPriceInRange(priceRanges, count, lastLargeCargoPrice, 2);

                                    tiaoNumber = 0;
                                }

                                lastLargeCargoPrice = price;

                                String priceStr =
                                        String.format(ProductOptionsPopup.context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);

                                priceText.setText(priceStr);

                                knitType = 2;
                            }
                            priceVisible = true;
                            // Runs the sample watcher's empty branch, which keeps the price
                            // visible because this field now has text.
                            products_count.setText("");
                        }
                        ProductOptionsPopup.setPriceVisible(priceVisible);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                });
            } else {
                // 普通计算
                large_cargo_layout.setVisibility(View.GONE);
                productCountUnit.setText(ProductOptionsPopup.unitName);
                // Normal-mode watcher. It reacts in onTextChanged, and the mode is always 0 here
                // because there is only one quantity field.
                products_count.addTextChangedListener(new TextWatcher() {

                    @Override public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Tiered pricing: the unit price comes from the range matching the typed
                        // count, with type 0 as the range type. A parse error is only logged,
                        // leaving the previous price in place.
                        if (!optionData.getPriceRange().isEmpty()) {
                            try {
                                ProductOptionsPopup.count = AppUtils.parseDoubleSafe(s.toString());
                                ProductOptionsPopup.price = PriceRangeUtils.matchPriceInRange(priceRanges, ProductOptionsPopup.count, lastKnitPrice, 0);

                                lastKnitPrice = price;
                                knitType = 0;

                                // The price row is hidden while the count is zero or negative,
                                // including empty input.
                                if (ProductOptionsPopup.count <= 0) {
                                    priceLayout.setVisibility(View.GONE);
                                } else {
                                    priceLayout.setVisibility(View.VISIBLE);
                                }
                                ProductOptionsPopup.unitName = optionData.getKnitUnitName();
                                String priceStr =
                                        String.format(ProductOptionsPopup.context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);

                                priceText.setText(priceStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (optionData.getSysId() != 0) {//有系统编号的产品
                            // A product that has a system id but no ranges uses its fixed
                            // optionData price whatever the count. If it has neither, typing
                            // changes nothing here.
                            ProductOptionsPopup.count = AppUtils.parseDoubleSafe(s.toString());
                            ProductOptionsPopup.price = optionData.getPrice();

                            lastKnitPrice = price;
                            knitType = 0;

                            if (ProductOptionsPopup.count <= 0) {
                                priceLayout.setVisibility(View.GONE);
                            } else {
                                priceLayout.setVisibility(View.VISIBLE);
                            }
                            ProductOptionsPopup.unitName = optionData.getKnitUnitName();
                            String priceStr =
                                    String.format(ProductOptionsPopup.context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);

                            priceText.setText(priceStr);
                        }
                    }
                });
            }
        }

        Button btn_title = (Button) contentView.findViewById(R.id.btn_title);
        // Moves initial focus to the title button, so no input field holds focus when the popup
        // opens.
        btn_title.requestFocus();

        final EditText et_remark_product = (EditText) contentView.findViewById(R.id.et_process_req);// 工艺要求
        // The process-requirement field is disabled in both modes and only shows the stored text.
        et_remark_product.setEnabled(false);
        AppUtils.expandTouchArea(et_remark_product);
        final EditText et_remark_product_material = (EditText) contentView.findViewById(R.id.et_quality_req);// 质量要求
        AppUtils.expandTouchArea(et_remark_product_material);
        final EditText et_remark_product_identify = (EditText) contentView.findViewById(R.id.et_pkg_req);// 包装要求
        AppUtils.expandTouchArea(et_remark_product_identify);

        // In read-only mode every input is made unfocusable and unclickable, and its hint is
        // cleared so empty fields show nothing.
        if (listener == null) {//只读显示
            products_count.setFocusable(false);
            products_count.setFocusableInTouchMode(false);
            products_count.setClickable(false);
            products_count.setHint("");

            et_remark_product.setFocusable(false);
            et_remark_product.setFocusableInTouchMode(false);
            et_remark_product.setClickable(false);
            et_remark_product.setHint("");

            et_remark_product_material.setFocusable(false);
            et_remark_product_material.setFocusableInTouchMode(false);
            et_remark_product_material.setClickable(false);
            et_remark_product_material.setHint("");

            et_remark_product_identify.setFocusable(false);
            et_remark_product_identify.setFocusableInTouchMode(false);
            et_remark_product_identify.setClickable(false);
            et_remark_product_identify.setHint("");
        }

        Button ok = (Button) contentView.findViewById(R.id.btn_opts_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when AppUtils.tryAcquireClick refuses the click.
                if(!AppUtils.tryAcquireClick()){
                    return;
                }
                // 判断条件
                if (listener == null) {
                    popupWindow.dismiss();
                    return;
                }
                double result = 0;
                // A normal quantity must fall in some price range, except for products with a
                // system id, which are sold at a fixed price.
                if (knitType == 0) {
                    result = AppUtils.parseDoubleSafe(products_count.getText().toString());
                    if (!PriceRangeUtils.isInAnyRange(priceRanges, result)) {
                        if (optionData.getSysId() == 0) {
                            Toast.makeText(context, R.string.product_not_between_normal_number, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                // A sample quantity must be all digits and lie within the first price range; being
                // below or above it gives the same message.
                if (knitType == 1) {//样册
                    result = AppUtils.parseDoubleSafe(products_count.getText().toString());
                    if (!AppUtils.isAllDigits(products_count.getText().toString())) {
                        Toast.makeText(context, R.string.product_sample_limit_hint, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (PriceRangeUtils.isBelowFirstRange(priceRanges, result)) {
                        Toast.makeText(context, R.string.product_not_between_normal_number, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (PriceRangeUtils.isAboveFirstRange(priceRanges, result)) {
                        Toast.makeText(context, R.string.product_not_between_normal_number, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // For yarn, the checked quantity is the piece total from tiaoNumber, while the
                // digit check is applied to the raw 条 text. Cloth (productType 1) only needs a
                // valid number. Either way the result must fall in the type-2 range.
                if (knitType == 2) {//大宗
                    if (productType == 2) {
                        // 盘纱 大宗选择条数，数量为条数*每条件数
                        result = tiaoNumber * pcsPerTiao;
                    } else {
                        result = AppUtils.parseDoubleSafe(large_cargo_count.getText().toString());
                    }

                    if (productType == 1 && !AppUtils.isValidNumber(large_cargo_count.getText().toString())) {//布匹
                        Toast.makeText(context, R.string.product_large_cargo_limit_hint, Toast.LENGTH_SHORT).show();

                        return;
                    } else if (productType == 2 && !AppUtils.isAllDigits(large_cargo_count.getText().toString())) {//盘纱
                        Toast.makeText(context, R.string.product_large_cargo_tiao_hint, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!PriceRangeUtils.isInTypeTwoRange(priceRanges, result)) { // 大宗数量不在范围内
                        Toast.makeText(context, R.string.product_not_between_normal_number, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // These checks run after the mode checks, whatever the mode. An entry of 0.5
                // passes the first and fails the second, since 0.5 - 1 < 0.
                if (result <= 0) {
                    Toast.makeText(context, R.string.product_count_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                if ((result - 1) < 0) {
                    Toast.makeText(context, R.string.product_count_least_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The check tests whole tenths: 2.5 gives (int) 25, and 25 % 5 == 0 passes, while
                // 2.3 gives 23 and is rejected.
                if (knitType == 0 && !((int) (result * 10) % 5 == 0 && AppUtils.isValidNumber(String.valueOf(result)))) {// 普通数量只能为 0.5 的倍数
                    Toast.makeText(context, R.string.product_count_decimal_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle bundle = new Bundle();
                // The quantity key depends on the mode, so the receiver must read the key that
                // matches OPTIONS_KINT_TYPE.
                bundle.putDouble((knitType == 0 ? "OPTIONS_COUNT" : (knitType == 1 ? "OPTIONS_SAMPLE_COUNT" : "OPTIONS_LARGECARGO_COUNT")), result);

                // The 条 flag is written back onto optionData itself, so the caller's object
                // changes as well as the Bundle.
                if (tiaoNumber > 0) {
                    optionData.setIsTiao(1);
                } else {
                    optionData.setIsTiao(0);
                }

                bundle.putInt("STR_OPTIONS_PRODUCT_TYPE", productType);
                bundle.putInt("OPTIONS_KINT_TYPE", knitType);
                bundle.putString("OPTIONS_KINT_UNIT_NAME", unitName);
                bundle.putString("OPTIONS_PROCESS", et_remark_product.getText().toString());
                bundle.putString("OPTIONS_QUALITY", et_remark_product_material.getText().toString());
                bundle.putString("OPTIONS_PACKAGE", et_remark_product_identify.getText().toString());
                bundle.putDouble("OPTIONS_PRICE", price);
                bundle.putInt("STR_OPTIONS_TIAO_NUMBER", tiaoNumber);
                bundle.putInt("STR_OPTIONS_IS_TIAO", optionData.getIsTiao());
                // The confirm callback runs before dismissal, while the views and the static
                // fields still hold the confirmed values.
                listener.onOptionsConfirmed(bundle);

                // 该次关闭由确认触发：避免 dismiss 回调再次回调
                ProductOptionsPopup.suppressDismissCallback = true;
                // The dismiss listener checks suppressDismissCallback to skip onOptionsDismissed,
                // and it resets the flag itself. The flag is also reset here after dismiss
                // returns.
                popupWindow.dismiss();
                ProductOptionsPopup.suppressDismissCallback = false;
            }
        });

        // 初始化
        if (optionData != null) {

            // This restore runs after the watchers were attached, so each setText below also runs
            // the matching watcher, which reprices and may change the mode.
            count = optionData.getNumber();
            // 0=普通计算，1=样册，2=大宗
            if (listener == null) {
                // Read-only mode shows what is stored on an order line. For other OptionData
                // types, knitType, unitName and price keep the values left by an earlier popup.
                if (optionData instanceof OrderDetailData) {
                    OrderDetailData data = (OrderDetailData) optionData;
                    knitType = data.getKnitType();
                    unitName = data.getUnitName();
                    price = data.getPrice();
                }
                String priceStr = String.format(context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);
                productCountUnit.setText(unitName);//单位显示老单位
                products_count.setText(count + "");
                priceText.setText(priceStr);
            } else {
                // For data that is not a BaseData, knitType and tiaoNumber are also left from the
                // previous popup, because dismissal does not reset them.
                if (optionData instanceof BaseData) {
                    knitType = optionData.getKnitType();
                    tiaoNumber = optionData.getTiaoNumber();
                }
                if (count > 0) {
                    if (knitType == 2) {//大宗

                        unitName = PriceRangeUtils.getPriceUnitName(priceRanges, knitType);

                        price = PriceRangeUtils.matchPriceInRange(priceRanges, count, lastLargeCargoPrice, knitType);

                        String priceStr =
                                String.format(context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);

                        priceText.setText(priceStr);//上次的价格
                        // 使用条数
                        String tiao_str = productType == 2 ? String.valueOf(tiaoNumber) : count + "";//如果是盘纱 tiaoNumber，布匹 count
                        // Yarn restores the 条 count and cloth the quantity. The setText runs the
                        // large-cargo watcher, which clears the sample field and reprices.
                        large_cargo_count.setText(tiao_str);
                        large_cargo_count.setSelection(large_cargo_count.getText().toString().length());
                    } else if (knitType == 1) {// 样册
                        unitName = PriceRangeUtils.getPriceUnitName(priceRanges, knitType);

                        price = PriceRangeUtils.matchPriceInRange(priceRanges, count, lastLargeCargoPrice, knitType);

                        String priceStr =
                                String.format(context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);

                        priceText.setText(priceStr);//上次的价格
                        // Runs the sample watcher, which recomputes price with lastSamplePrice and
                        // clears the large-cargo field.
                        products_count.setText(count + "");
                        products_count.setSelection(products_count.getText().toString().length());

                    } else {
                        // 普通
                        price = PriceRangeUtils.matchPriceInRange(priceRanges, count, lastLargeCargoPrice,knitType);
                        String priceStr =
                                String.format(context.getResources().getString(R.string.product_price_fmt_knit), AppUtils.formatTwoDecimals(price), unitName);
                        priceText.setText(priceStr);//上次的价格

                        // Runs the normal or sample watcher, depending on the layout, which
                        // reprices from the restored count.
                        products_count.setText(count + "");
                        products_count.setSelection(products_count.getText().toString().length());
                    }
                } else {
                    // With no stored quantity there is no price to show yet.
                    priceLayout.setVisibility(View.GONE);//此时数量不大于0
                }
            }

            // The requirement fields have no watchers, so setting them last has no side effects.
            String processReq = optionData.getProcessReq();
            et_remark_product.setText(processReq);//工艺要求
            String qualityReq = optionData.getQualityReq();
            et_remark_product_material.setText(qualityReq);//质量要求
            String packageReq = optionData.getPackageReq();
            et_remark_product_identify.setText(packageReq);//包装要求
        }

        popupWindow.setAnimationStyle(R.style.BottomInOutAnim);
        popupWindow.setOutsideTouchable(true);
        // The window must be focusable for its EditTexts to get the soft keyboard; ADJUST_RESIZE
        // keeps the fields above the keyboard.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gray_stroke_shape));
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Runs on every dismissal. It reports unvalidated values only when a listener exists and
        // the close was not triggered by OK, then clears shared state.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 由确认触发的关闭已在确认处回调，这里不再重复回调
                if (!ProductOptionsPopup.suppressDismissCallback && listener != null) {
                    Bundle bundle = new Bundle();
                    // A failure while reading the quantity only leaves the count key out; the
                    // other keys are still sent.
                    try {
                        double dismissResult;
                        String dismissKey;
                        if (knitType == 0) {
                            dismissResult = AppUtils.parseDoubleSafe(products_count.getText().toString());
                            dismissKey = "OPTIONS_COUNT";
                        } else if (knitType == 1) {
                            dismissResult = AppUtils.parseDoubleSafe(products_count.getText().toString());
                            dismissKey = "OPTIONS_SAMPLE_COUNT";
                        } else {
                            // In large-cargo mode a positive tiaoNumber means 条 were entered, so
                            // the piece total is reported. Otherwise the field text is parsed.
                            dismissResult = ((tiaoNumber > 0) ?
                                    tiaoNumber * pcsPerTiao :
                                    AppUtils.parseDoubleSafe(large_cargo_count.getText().toString()));
                            dismissKey = "OPTIONS_LARGECARGO_COUNT";
                        }
                        bundle.putDouble(dismissKey, dismissResult);
                    } catch (Exception e) {
                        // 数量读取失败时不写入数量
                        e.printStackTrace();
                    }
                    bundle.putInt("STR_OPTIONS_PRODUCT_TYPE", productType);
                    bundle.putInt("OPTIONS_KINT_TYPE", knitType);
                    bundle.putString("OPTIONS_PROCESS", et_remark_product.getText().toString());
                    bundle.putString("OPTIONS_QUALITY", et_remark_product_material.getText().toString());
                    bundle.putString("OPTIONS_PACKAGE", et_remark_product_identify.getText().toString());
                    bundle.putDouble("OPTIONS_PRICE", price);
                    bundle.putInt("STR_OPTIONS_TIAO_NUMBER", tiaoNumber);
                    bundle.putInt("STR_OPTIONS_IS_TIAO", optionData.getIsTiao());
                    listener.onOptionsDismissed(bundle);
                }
                // Only context, count and price are cleared here. The mode, tiao count, unit name
                // and remembered prices survive into the next showOptions call.
                ProductOptionsPopup.context = null;
                count = 0;
                price = 0;
                // 恢复默认
                ProductOptionsPopup.suppressDismissCallback = false;
            }
        });
        // The popup is anchored to the host's content view, which is available only from the two
        // base activity types. For any other context, or a null view, showAtLocation is not
        // called.
        View mView = null;
        if (context instanceof BaseActivity) {
            BaseActivity contextActivity = (BaseActivity) context;
            mView = contextActivity.getContentView();
        } else if (context instanceof BaseFragmentActivity) {
            BaseFragmentActivity contextActivity = (BaseFragmentActivity) context;
            mView = contextActivity.getContentView();
        }
        if(mView != null) {
            popupWindow.showAtLocation(mView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Requires priceLayout, which showOptions assigns when it inflates the layout. INVISIBLE is
     * used instead of GONE so the popup's height does not jump.
     */
    public static void setPriceVisible(boolean priceShow) {
        // 隐藏时保留占位（INVISIBLE）
        priceLayout.setVisibility(priceShow ? View.VISIBLE : View.INVISIBLE);
    }
}
