/*
 * Collects a name and a phone number in a dialog and hands them to a listener once both pass the
 * checks. The constructor inflates the layout and wires the confirm button. setTitle fills the
 * title and also looks up the two input fields, so it must run before the user can press confirm.
 * On confirm, an empty name shows one toast and a phone that AppUtils.isValidPhone rejects shows
 * another; otherwise the dialog closes and the listener receives both strings.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.bribetec.base.ui.UIButton;
import cn.bribetec.base.ui.UIEditText;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;

/**
 *  添加授权人（姓名、手机号）dialog
 */
public class AuthorityAddDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private UIEditText nameEdit, phoneEdit;
    private OnAuthorityConfirmListener listener;

    private UIButton titleButton;

    /**
     * The listener is stored before initView runs; when it is null the confirm button does nothing
     * at all, not even validation.
     */
    public AuthorityAddDialog(Context context, int theme, OnAuthorityConfirmListener listener) {
        super(context, theme);
        this.listener = listener;
        this.context = context;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_shop_authority_add, null);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        setContentView(view);
        findViewById(R.id.btn_collect_delivery_confirm).setOnClickListener(this);
    }

    // 设置标题值
    public AuthorityAddDialog setTitle(String title) {
        // Overloads Dialog.setTitle(CharSequence); a String argument resolves here, so the text
        // goes to the title button rather than the window title.
        this.titleButton = (UIButton) this.findViewById(R.id.btn_dialog_title);
        this.titleButton.setText(title);

        // The edit fields are bound here rather than in initView, so setTitle is required before
        // onClick can read them.
        this.nameEdit = (UIEditText) findViewById(R.id.et_authority_name);
        this.phoneEdit = (UIEditText) findViewById(R.id.et_authority_phone);

        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_collect_delivery_confirm:
                if (listener != null) {
                    // Both checks test for an empty string only, so a name made of spaces passes.
                    if (nameEdit.getText().toString().equals("") || nameEdit.getText().toString().isEmpty()) {
                        Toast.makeText(this.context, R.string.str_null_name, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String phoneStr = phoneEdit.getText().toString();
                    if (AppUtils.isValidPhone(phoneStr)) {
                        // The dialog is dismissed first; the listener then gets both texts read
                        // again from the fields, untrimmed.
                        dismiss();
                        listener.onConfirm(nameEdit.getText().toString(), phoneEdit.getText().toString());
                    } else {
                        Toast.makeText(this.context, R.string.MOBILE_INVALID, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    public interface OnAuthorityConfirmListener {
        void onConfirm(String name, String phone);
    }
}
