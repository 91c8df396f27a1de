/*
 * Shows a titled list of contact lines and places a phone call when a line is tapped. The
 * constructor inflates the layout and wires the close button. setShopInfo then sets the title and
 * appends one TextView per ContactData to the ll_attrs container. The field phoneNumber is shared
 * by all row listeners: the loop leaves in it the last tel it assigned, and a row whose own tel is
 * empty dials that number.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIButton;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.data.ContactData;

import java.util.List;

/**
 * 生成店铺信息Dialog
 */
public class ShopInfoDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Starts empty and is updated by setShopInfo; row listeners read it at click time, so they see
     * its value after the whole loop has run.
     */
    private String phoneNumber = "";

    private UIButton titleButton;

    public ShopInfoDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_shopinfo, null);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        setContentView(view);
        findViewById(R.id.btn_shopinfo_close).setOnClickListener(this);
    }

    /**
     * @param list  电话节点数据
     * @param title 标题
     */
    public ShopInfoDialog setShopInfo(List<ContactData> list, String title) {
        // Scaled size from the small_text_size resource, applied later as pixels through
        // COMPLEX_UNIT_PX.
        float textSize = UIAttr.getUIScale(context.getResources().getString(R.string.small_text_size));

        LinearLayout.LayoutParams lpContact = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout llAttrs = (LinearLayout) findViewById(R.id.ll_attrs);

        this.titleButton = (UIButton) this.findViewById(R.id.btn_dialog_title);
        this.titleButton.setText(title);

        // Rows are appended, not replaced, so a second call lists the entries again below the
        // first ones.
        for (int i = 0; i < list.size(); i++) {
            ContactData contactData = list.get(i);
            TextView textContact = new TextView(context);
            //水平方向的padding为垂直方向的两倍
            int dp3 = NumberUtils.roundToInt(UIAttr.getUIScale("x3"));

            textContact.setPadding(dp3 * 2, dp3, dp3 * 2, dp3);

            // With one entry the line joins name, value and tel, e.g. name "Shop", value "Tel",
            // tel "123" gives "Shop: Tel123", and that tel becomes phoneNumber even when it is
            // empty.
            if (list.size() == 1) {
                ContactData data = list.get(0);
                textContact.setText(data.getName() + ": " + data.getValue() + data.getTel());
                this.phoneNumber = data.getTel();
            } else {
                // With several entries, an entry without a tel shows its value and one with a tel
                // shows the tel and overwrites phoneNumber; for [A without tel, B with "123"],
                // tapping A dials 123.
                if (contactData.getTel().length() == 0) {
                    textContact.setText(contactData.getName() + ": " + contactData.getValue());
                } else {
                    textContact.setText(contactData.getName() + ": " + contactData.getTel());
                    this.phoneNumber = contactData.getTel();
                }
            }
            textContact.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textContact.setLayoutParams(lpContact);
            llAttrs.addView(textContact);

            // Each row has its own listener and dials the tel of its own entry; a row without a
            // tel dials phoneNumber.
            final String rowTel = contactData.getTel();
            textContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.tryAcquireClick()) {
                        return;
                    }
                    ShopInfoDialog.this.dismiss();

                    // ACTION_CALL starts the call directly instead of opening the dialer; the
                    // dialog has already been dismissed at this point.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (TextUtils.isEmpty(rowTel) ? phoneNumber : rowTel)));
                    getContext().startActivity(intent);
                }
            });
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_shopinfo_close:
                dismiss();
                break;
        }
    }
}
