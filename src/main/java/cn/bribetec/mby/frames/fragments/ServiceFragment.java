/*
 * Support screen with a title bar, a hotline item and an advice item. The title bar's left action
 * closes the host activity. Item taps go through onClick, which throttles them with
 * AppUtils.tryAcquireClick. The hotline item opens a dialog showing the sales phone number with a
 * call button, and the advice item asks the host BaseFragmentActivity to show AdviceFragment.
 * onCreateView inflates the layout before wiring listeners, because the lookups need the inflated
 * views.
 */
package cn.bribetec.mby.frames.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

public class ServiceFragment extends UMBaseFragment implements View.OnClickListener{



    /**
     * findChildView searches the inflated root, so this must run after inflateView. The right
     * title-bar action is left empty.
     */
    private void setupListeners() {
        ((TitleBar) findChildView(R.id.tb_service))
                .setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
                    @Override
                    public void onLeftClick(View v) {
                        getActivity().finish();
                    }

                    @Override
                    public void onRightClick(View v, boolean hidden) {

                    }
                });


        findChildView(R.id.item_service_hotline).setOnClickListener(this);
		findChildView(R.id.item_service_advice).setOnClickListener(this);
      }

    /**
     * Builds the dialog in code as three stacked rows: a title of fixed height, the phone number
     * at twice that height, and a call button sized to its content.
     */
    private void showHotlineDialog() {
        final FragmentActivity act = getActivity();
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Title
        TextView title = new TextView(act);
        title.setBackgroundColor(getResources().getColor(R.color.dark_green));
        title.setText(R.string.str_service_line);
        title.setTextColor(getResources().getColor(R.color.white));
        float sizeValue = UIAttr.getUIScale(getString(R.string.normal_text_size));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeValue);
        title.setGravity(Gravity.CENTER);
        // The title height comes from UIAttr.getUIScale, rounded to whole pixels, and is doubled
        // for the message row below.
        int height = NumberUtils.roundToInt(UIAttr.getUIScale("x90"));
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        layout.addView(title);

        // Message
        final String phone =UserSession.getInstance().getSaleTele(true);
        TextView message = new TextView(act);
        message.setBackgroundColor(getResources().getColor(R.color.light_gray));
        message.setText(phone);
        message.setTextColor(getResources().getColor(R.color.black));
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeValue);
        message.setGravity(Gravity.CENTER);
        message.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height * 2));
        layout.addView(message);

        // Call button
        Button btnCall = new Button(act);
        btnCall.setBackgroundResource(R.drawable.gray_stroke_shape);
        btnCall.setText(R.string.str_call);
        btnCall.setTextColor(getResources().getColor(R.color.dark_green));
        btnCall.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeValue);
        btnCall.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.tryAcquireClick()) {
                    return;
                }
                // The dialog is closed before the call screen starts so it is gone when the user
                // returns.
                dialog.dismiss();
                // ACTION_CALL places the call directly rather than opening the dialer, and Android
                // requires the CALL_PHONE permission for it.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });
        layout.addView(btnCall);
        dialog.setContentView(layout);
        dialog.show();
        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // The width is applied to the window of the shown dialog and overrides its default width.
        lp.width = NumberUtils.roundToInt(UIAttr.getUIScale("x600"));
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.tryAcquireClick()) {
            return;
        }

        // Ids other than the two items fall through and do nothing.
        switch (v.getId()) {
            case R.id.item_service_hotline: {
                showHotlineDialog();
                break;
            }
            // The cast requires the host activity to be a BaseFragmentActivity; any other host
            // throws a ClassCastException.
            case R.id.item_service_advice: {
                    ((BaseFragmentActivity) getActivity()).showFragment(AdviceFragment.class);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation comes first because setupListeners looks its views up in the inflated root.
        inflateView(R.layout.fragment_service);

        setupListeners();

        return getRootView();
    }
}
