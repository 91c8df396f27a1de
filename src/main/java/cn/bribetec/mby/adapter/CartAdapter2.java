/*
 * Binds each cart product to a row where the user enters a quantity, and turns every entry into a
 * tier price that is written straight back onto that ProductData. getView reuses rows through a
 * CartHolder kept in the view tag. It detaches the text watchers left by the row's previous
 * product, then attaches new ones that close over the current product. Products whose
 * getHasSampleCut() is 0 get one watcher on the count box, priced from tier 0. The others get a
 * sample-cut box (tier 1) and a large-cargo box (tier 2), and typing in either clears the other.
 */
package cn.bribetec.mby.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.bribetec.base.ui.UIEditText;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.PriceRangeUtils;
import cn.bribetec.mby.controls.RoundAngleImageView;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.ProductData;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 加入购物车列表
 */
public class CartAdapter2 extends BaseAdapter {

    /**
     * 加入购物车holder
     */
    private class CartHolder {
        public int position = 0;

        private RoundAngleImageView preview;
        private TextView definedIdView;     // 色号
        private TextView nameView;           // 布号
        private UIEditText countInput;      // 米数输入文本
        private TextView unitView;           // 单位
        private TextView priceView;         // 价格
        private UILinearLayout largeCargoLayout;    // 大货输入
        private UIEditText largeCargoInput;         // 大货输入文本
        private TextView largeCargoUnitView;        // 单位
        /**
         * Kept so that a later bind of this recycled row can find and detach them.
         */
        private TextWatcher countWatcher;           // 当前米数输入监听
        private TextWatcher largeCargoWatcher;      // 当前大货输入监听
    }

    /**
     * Held by reference, not copied. getView indexes it without a null check; when it is null,
     * getCount reports 0, so the list asks for no rows.
     */
    private List<ProductData> items = null;
    private Context context;
    /**
     * Read once when the adapter is built. In the large-cargo watcher a typed tiao count is
     * multiplied by it to get the quantity used for the tier lookup and the unit label.
     */
    private int largeCargoSize = AppConfig.getInstance().getKgChangeToTiao(); // 公斤换算成条
    private LayoutInflater inflater;

    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    /**
     * Static, so one value is shared by every row and every adapter instance. Each watcher sets it
     * and applies it to its own row's price view in the same call; the clear of the other input in
     * between runs the other watcher, which sets it again.
     */
    private static boolean priceVisible = false; // 价格是否显示


    /**
     * Keeps the caller's list and builds image options used by every row: a loading stub, an error
     * image, disk caching and RGB_565 bitmaps, which take two bytes per pixel instead of four.
     */
    public CartAdapter2(Context context, List<ProductData> products) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = products;

        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)         //等待
                .showImageOnFail(R.drawable.img_error)             //错误
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        if (this.items != null)
            return items.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list gives null, but an index past the end still throws from List.get.
        if (this.items != null) {
            return items.get(position);
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so a row's id changes when products are inserted or removed
        // ahead of it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        View layoutView = convertView;
        // A row is inflated and its children looked up only when no recycled view is offered. The
        // holder goes into the tag so that later binds skip findViewById.
        if (null == layoutView) {
            layoutView = this.inflater.inflate(R.layout.item_product_add_cart, parent, false);
            CartHolder holder = new CartHolder();
            holder.preview = (RoundAngleImageView) layoutView.findViewById(R.id.iv_product_preview);
            holder.definedIdView = (TextView) layoutView.findViewById(R.id.tv_product_definedid_id);
            holder.nameView = (TextView) layoutView.findViewById(R.id.tv_product_title);
            holder.countInput = (UIEditText) layoutView.findViewById(R.id.et_product_count);
            holder.unitView = (TextView) layoutView.findViewById(R.id.tv_product_count_unit);

            holder.priceView = (TextView) layoutView.findViewById(R.id.tv_pro_price);
            holder.largeCargoLayout = (UILinearLayout) layoutView.findViewById(R.id.ll_knit_large_cargo);
            holder.largeCargoInput = (UIEditText) layoutView.findViewById(R.id.et_large_cargo_count);
            holder.largeCargoUnitView = (TextView) layoutView.findViewById(R.id.tv_large_cargo_unit);

            layoutView.setTag(holder);
        }
        CartHolder holder = (CartHolder) layoutView.getTag();
        final ProductData product = this.items.get(position);
        holder.position = position;
        // Watchers from the product this row showed before must come off first. Otherwise any
        // later edit in these boxes would also reprice that old product, because each watcher
        // closes over the product it was created for.
        if (holder.countWatcher != null)
            holder.countInput.removeTextChangedListener(holder.countWatcher);
        if (holder.largeCargoWatcher != null)
            holder.largeCargoInput.removeTextChangedListener(holder.largeCargoWatcher);
        // 色号
        holder.definedIdView.setText(product.getColorName());
        // 布号
        holder.nameView.setText(product.getColorNo());
        // 加载图片
        final String url = HttpModule.getProductSmallImageUrl(product.getImg());
        // Loads the small product image with the shared options and no loading listener; the stub
        // shows until the image arrives.
        imageLoader.displayImage(url, holder.preview, displayOptions, null);

        // The tier index passed to PriceRangeUtils uses the same numbering as setPriceType: 0 in
        // this branch, 1 for the sample-cut box and 2 for the large-cargo box.
        if (product.getHasSampleCut() == 0) {  //不支持打样，只有正常布
            holder.largeCargoLayout.setVisibility(View.GONE);   // 不显示大货
            // 单位
            final String priceUnit = PriceRangeUtils.getPriceUnitName(product.getPriceRanges(), 0); // 价格单位
            holder.unitView.setText(priceUnit);

            // This watcher prices in onTextChanged, on every change; the sample-cut branch waits
            // for afterTextChanged.
            holder.countInput.addTextChangedListener(holder.countWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Without price ranges no tier can be matched, so typing leaves the product
                    // and the price text untouched.
                    if (!product.getPriceRanges().isEmpty()) {
                        try {
                            double inputCount;
                            if (s.toString().length() != 0) {
                                inputCount = AppUtils.parseDoubleSafe(s.toString());
                            } else {
                                // An empty box counts as 0. That hides the price below, but the
                                // lookup still runs and still overwrites costPrice.
                                inputCount = 0;
                            }
                            // The product's current cost price is passed in next to the typed
                            // quantity, and the result replaces it. Each keystroke therefore
                            // starts from the value the previous one left.
                            final double price = PriceRangeUtils.matchPriceInRange(product.getPriceRanges(), inputCount, product.getCostPrice(), 0);
                            product.setCostPrice(price);
                            // Zero or negative quantities hide the price with GONE, so it takes no
                            // space; the sample-cut branch hides with INVISIBLE instead.
                            if (inputCount <= 0) {
                                holder.priceView.setVisibility(View.GONE);
                            } else {
                                holder.priceView.setVisibility(View.VISIBLE);
                            }

                            // 显示价格
                            holder.priceView.setText(String.format(context.getResources().getString(R.string.product_price_fmt_knit),
                                    AppUtils.formatTwoDecimals(price), priceUnit));
                            // marketPrice holds the unit price of the matched tier, while setPrice
                            // stores the typed quantity, not a price. priceType records which tier
                            // produced them.
                            product.setMarketPrice(price);
                            product.setPrice(inputCount);
                            product.setPriceType(0);
                        } catch (Exception ex) {
                            // A failure in parsing, lookup or formatting is only printed; fields
                            // set before the failure keep their new values.
                            ex.printStackTrace();
                        }

                    }


                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {  // 支持打样
            // In this branch the count box takes a sample-cut quantity priced from tier 1, and the
            // large-cargo box takes a bulk quantity priced from tier 2.
            holder.largeCargoLayout.setVisibility(View.VISIBLE);    // 显示大货
            holder.countInput.setHint(context.getResources().getString(R.string.STR_SAMPLECUT_HINT)); // 打样hint
            String countPriceUnit = PriceRangeUtils.getPriceUnitName(product.getPriceRanges(), 1); // 价格单位
            String priceUnit = PriceRangeUtils.getPriceUnitName(product.getPriceRanges(), 2); // 价格单位

            // The lowest bound of tier 2, rounded to one decimal, goes into the large-cargo unit
            // text with tier 2's unit name. Product type 2 shows the fixed tiao label instead.
            String salePrice = AppUtils.formatOneDecimal(PriceRangeUtils.getLowerBound(product.getPriceRanges(), 2));
            String largeCargoText = String.format(context.getResources().getString(R.string.product_price_fmt_large_cargo_unit), priceUnit, salePrice, priceUnit);
            // 单位
            holder.unitView.setText(countPriceUnit);
            // 大货单位
            if (product.getProductType() == 2)
                holder.largeCargoUnitView.setText(context.getResources().getString(R.string.product_price_large_cargo_tiao));
            else
                holder.largeCargoUnitView.setText(largeCargoText);

            /**
             * 米数输入监听
             */
            holder.countInput.addTextChangedListener(holder.countWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // All work happens after the text settles. An empty count box keeps the price
                // shown only if the large-cargo box still holds text; otherwise the product's
                // quantity is reset to 0. A filled box is priced from tier 1 and then clears the
                // large-cargo box, so only one quantity is active.
                @Override
                public void afterTextChanged(Editable s) {
                    // 如果米数输入框没有输入，检查大货是否有输入
                    if (TextUtils.isEmpty(holder.countInput.getText().toString())) {
                        if (!TextUtils.isEmpty(holder.largeCargoInput.getText().toString())) {
                            priceVisible = true;
                        } else {
                            priceVisible = false;
                            product.setPrice(0);
                        }
                    } else {
                        if (!product.getPriceRanges().isEmpty()) {
                            double inputCount;
                            if (s.toString().length() != 0) {
                                inputCount = AppUtils.parseDoubleSafe(s.toString());
                            } else {
                                inputCount = 0;
                            }
                            // Tier 1 passes in and then overwrites discountPrice, the way the
                            // normal branch treats costPrice.
                            final double price = PriceRangeUtils.matchPriceInRange(product.getPriceRanges(), inputCount, product.getDiscountPrice(), 1);
                            product.setDiscountPrice(price);
                            holder.priceView.setText(String.format(context.getResources().getString(R.string.product_price_fmt_knit),
                                    AppUtils.formatTwoDecimals(price), countPriceUnit));
                            product.setMarketPrice(price);
                            product.setPrice(inputCount);
                            product.setPriceType(1);
                            // For type 2 a positive sample-cut count puts back the plain tiao
                            // label, replacing any converted quantity the large-cargo watcher had
                            // written.
                            if (product.getProductType() == 2) {
                                if (inputCount > 0) {
                                    // 大货单位
                                    holder.largeCargoUnitView.setText(
                                            context.getResources().getString(R.string.product_price_large_cargo_tiao));
                                }
                            }
                        }
                        // Set before clearing the other box. That setText runs the large-cargo
                        // watcher, which finds its own box empty and this one filled, so it keeps
                        // the flag true.
                        priceVisible = true;
                        holder.largeCargoInput.setText(""); // 置空另一输入框
                    }
                    // INVISIBLE keeps the line's space, so the row height does not jump while the
                    // user types and clears.
                    holder.priceView.setVisibility(priceVisible ? View.VISIBLE : View.INVISIBLE);


                }
            });

            // 大货输入监听
            holder.largeCargoInput.addTextChangedListener(holder.largeCargoWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Mirror of the count watcher. An empty large-cargo box keeps the price only
                    // if the count box has text. A filled one is priced from tier 2 and clears the
                    // count box.
                    if (TextUtils.isEmpty(holder.largeCargoInput.getText().toString())) {
                        if (!TextUtils.isEmpty(holder.countInput.getText().toString())) {
                            priceVisible = true;
                        } else {
                            priceVisible = false;
                            product.setPrice(0);
                        }
                        // For type 2, an emptied box restores the plain tiao label.
                        if (product.getProductType() == 2) {
                            // 大货单位
                            holder.largeCargoUnitView.setText(
                                    context.getResources().getString(R.string.product_price_large_cargo_tiao));
                        }
                    } else { //  大货数量
                        if (!product.getPriceRanges().isEmpty()) {

                            double inputCount = 0;

                            if (s.toString().length() != 0) {
                                inputCount = AppUtils.parseDoubleSafe(s.toString());
                            } else {
                                inputCount = 0;
                            }
                            double price = 0;
                            // Type 2 quantities are entered in tiao: the integer count times
                            // largeCargoSize is the quantity looked up in tier 2 and shown in the
                            // label. With largeCargoSize 25, typing 3 looks up 75 and the label
                            // shows 75 with tier 2's unit; typing 0 restores the plain tiao label.
                            if (product.getProductType() == 2) { // 按条

                                int tiaoCount = AppUtils.parseIntSafe(s.toString());
                                int largeCargoCount = tiaoCount * largeCargoSize;
                                price = PriceRangeUtils.matchPriceInRange(product.getPriceRanges(), largeCargoCount, product.getSalePrice(), 2);
                                if (tiaoCount > 0) {
                                    String unitLargeCargo = String.format(context.getResources().getString(R.string.product_price_fmt_large_cargo_tiao), tiaoCount * largeCargoSize, priceUnit);
                                    holder.largeCargoUnitView.setText(unitLargeCargo);
                                } else {
                                    // 大货单位
                                    holder.largeCargoUnitView.setText(
                                            context.getResources().getString(R.string.product_price_large_cargo_tiao));

                                }
                            } else {
                                // Other types look up the typed number directly.
                                price = PriceRangeUtils.matchPriceInRange(product.getPriceRanges(), inputCount, product.getSalePrice(), 2);

                            }
                            // Tier 2 passes in and then overwrites salePrice.
                            product.setSalePrice(price);
                            // 大货价格显示
                            holder.priceView.setText(String.format(context.getResources().getString(R.string.product_price_fmt_knit),
                                    AppUtils.formatTwoDecimals(price), priceUnit));

                            product.setMarketPrice(price);
                            // For type 2 the stored quantity is the typed tiao count parsed as a
                            // double, not the converted amount used for the price.
                            product.setPrice(inputCount);
                            product.setPriceType(2);
                        }
                        priceVisible = true;
                        // Clearing the count box runs the count watcher, which sees itself empty
                        // and this box filled, so it keeps priceVisible true.
                        holder.countInput.setText(""); // 置空另一输入框
                    }
                    holder.priceView.setVisibility(priceVisible ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }


        return layoutView;
    }

}
