/*
 * Lists contact entries in a titled dialog and passes a tapped phone number to a listener. The
 * constructor stores the listener, inflates the layout and wires the close button; setData sets
 * the title and walks the list once. An entry with a tel goes to the single btn_contanct_tel
 * button, overwriting its text and click handler, so only the last such entry stays reachable. An
 * entry without a tel is appended to ll_attrs as a bold name beside its value.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.base.ui.UIButton;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.data.ContactData;

import java.util.List;

/**
 * 生成店铺，客服电话支持列表
 */
public class ShowTelDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnPhoneClickListener listener;
    private String phoneNumber = "";
    private UIButton titleButton;

    /**
     * A null listener means a tap on the phone button neither dismisses the dialog nor reports the
     * number.
     */
    public ShowTelDialog(Context context, int theme, OnPhoneClickListener listener) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_show_tel, null);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        setContentView(view);
        findViewById(R.id.btn_shopinfo_close).setOnClickListener(this);
    }

    /**
     * @param list  店铺或者运营商等电话信息
     * @param title dialog标题栏
     */
    public ShowTelDialog setData(List<ContactData> list, String title) {
        float textSize = UIAttr.getUIScale(context.getResources().getString(R.string.small_text_size));

        LinearLayout.LayoutParams lpContact = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout llAttrs = (LinearLayout) findViewById(R.id.ll_attrs);

        this.titleButton = (UIButton) this.findViewById(R.id.btn_dialog_title);
        this.titleButton.setText(title);

        UIButton btnContact;
        // Rows are appended on each call, not replaced, while the phone button is reused: entries
        // with tels "111" and then "222" leave it showing and reporting 222.
        for (int i = 0; i < list.size(); i++) {
            ContactData contactData = list.get(i);
            // dp20 is the scaled "x20" unit rounded to whole pixels, used as row padding on all
            // four sides and as the gap between name and value.
            int dp20 = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));

            // A null tel and an empty tel both take the row branch, which shows getValue instead
            // of a number.
            if (contactData.getTel() != null && contactData.getTel().length() != 0) {
                final String phone = contactData.getTel();
                btnContact = (UIButton) findViewById(R.id.btn_contanct_tel);
                btnContact.setText(phone);

                // Each listener captures its own phone; a tap that AppUtils.tryAcquireClick
                // rejects is ignored, and the dialog closes before onPhoneSelected runs.
                btnContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppUtils.tryAcquireClick()) {
                            return;
                        }
                        if (listener != null) {
                            ShowTelDialog.this.dismiss();
                            listener.onPhoneSelected(phone);
                        }
                    }
                });
            } else {
                UILinearLayout llAttr = new UILinearLayout(context);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                llAttr.setPadding(dp20, dp20, dp20, dp20);
                llAttrs.addView(llAttr, lp);

                final TextView textName = new TextView(context);
                RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpName.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                lpName.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                textName.setLayoutParams(lpName);
                textName.setTextColor(context.getResources().getColor(R.color.ab_gray_color));
                textName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(context.getString(R.string.small_text_size_28)));
                textName.setText(contactData.getName());
                // Fake bold thickens the drawn name without needing a bold typeface.
                textName.getPaint().setFakeBoldText(true);
                llAttr.addView(textName);

                final TextView textValue = new TextView(context);
                RelativeLayout.LayoutParams lpValue = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpValue.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

                textValue.setLayoutParams(lpValue);
                textValue.setPadding(dp20, 0, 0, 0);

                textValue.setTextColor(context.getResources().getColor(R.color.foura_black_color));
                textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIAttr.getUIScale(context.getString(R.string.small_text_size_28)));
                textValue.setText(contactData.getValue());

                llAttr.addView(textValue);
            }
        }
        return this;
    }

    /**
     * 接口
     */
    public interface OnPhoneClickListener {
        void onPhoneSelected(String phone);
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
