/*
 * Side menu fragment showing category buttons plus login and about labels. Category buttons are
 * inserted into the content layout and start invisible. When the host sends the string
 * "SLIDE_OPENED" through onReceiveData, every child of that layout is made visible and slides in
 * with a staggered start; "SLIDE_CLOSED" hides them all again. Every onReceiveData call, from the
 * host or from a result with code 101, also refreshes the login label. Clicks go to the login
 * flow, to AboutFragment inside the host, or to CategoryActivity with the tapped category's id.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bribetec.base.frames.BaseFragmentActivity;
import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.Category;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.CategoryActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import java.util.List;

public class SlideFragment extends UMBaseFragment implements View.OnClickListener
{
    /**
     * Filled by addCategoryViews during onCreateView; animateItemsIn and hideItems act on all of
     * its children.
     */
    private LinearLayout contentLayout;

    public SlideFragment()
    {
        // Priority and container are set in the constructor, so they are in place before the fragment is
        // hosted.
        this.setPriority(100);
        this.setContainerId(R.id.fl_slide);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflateView(R.layout.fragment_slide);
        addCategoryViews();
        return this.getRootView();
    }

    private void addCategoryViews()
    {
        TextView loginText = (TextView) this.findChildView(R.id.tv_slide_login);
        loginText.setVisibility(View.INVISIBLE);
        loginText.setOnClickListener(this);
        View aboutText = this.findChildView(R.id.tv_slide_about);
        aboutText.setVisibility(View.INVISIBLE);
        aboutText.setOnClickListener(this);

        contentLayout = (LinearLayout) findChildView(R.id.ll_slide_content);
        float middleTextSize = UIAttr.getUIScale(this.getString(R.string.middle_text_size));
        int darkGreenColor = this.getResources().getColor(R.color.dark_green);
        int xSpace = NumberUtils.roundToInt(UIAttr.getUIScale("x20"));
        // Walks the list backwards and inserts each item at index 1, so the categories end up in
        // their original order right after the layout's first child. For example, A, B, C: C goes
        // in at 1, then B at 1, then A at 1, leaving A, B, C at indices 1 to 3.
        List<Category> categories = AppConfig.getInstance().getCategoriesByType(1);
        for (int i = categories.size() - 1; i >= 0; --i)
        {
            TextView category = new TextView(getActivity());
            category.setPadding(xSpace, xSpace, xSpace, xSpace);
            category.setBackgroundResource(R.drawable.gray_stroke_shape);
            category.setSingleLine();
            category.setText(categories.get(i).getName());
            category.setTextSize(TypedValue.COMPLEX_UNIT_PX, middleTextSize);
            category.setTextColor(darkGreenColor);
            // The tag holds the category id, which onClick parses as a long.
            category.setTag(categories.get(i).getId());
            // Stays hidden until animateItemsIn runs when the slide opens.
            category.setVisibility(View.INVISIBLE);
            category.setOnClickListener(this);
            contentLayout.addView(category, 1);
        }
    }

    /**
     * Each child's animation starts 50 ms after the previous one: child 0 at 0 ms, child 1 at 50
     * ms, child 3 at 150 ms.
     */
    private void animateItemsIn()
    {
        int delay = 0;
        for (int i = 0; i < contentLayout.getChildCount(); ++i)
        {
            View view = contentLayout.getChildAt(i);
            view.setVisibility(View.VISIBLE);

            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.left_in);
            animation.setStartOffset(delay);
            view.startAnimation(animation);

            delay += 50;
        }
    }

    /**
     * Hiding every child again lets the next "SLIDE_OPENED" replay the slide-in from an invisible
     * state.
     */
    private void hideItems()
    {
        for (int i = 0; i < contentLayout.getChildCount(); ++i)
        {
            View view = contentLayout.getChildAt(i);
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        super.onFragmentResult(requestCode, resultCode, data);
        if (resultCode == 101)
        {
            onReceiveData(null);
        }
    }

    @Override
    public void onReceiveData(Object o)
    {
        super.onReceiveData(o);
        // Other objects or strings skip the animations, but the login label below is still
        // refreshed.
        if(o != null && o instanceof String)
        {
            if(o.equals("SLIDE_OPENED"))
            {
                animateItemsIn();
            }
            else if(o.equals("SLIDE_CLOSED"))
            {
                hideItems();
            }
        }

        TextView loginText = (TextView) this.findChildView(R.id.tv_slide_login);
        if (UserSession.getInstance().isLoggedIn())
        {
            String name = UserSession.getInstance().getRealName(true);
            String username = UserSession.getInstance().getAccount(true);
            // Falls back to the account name when the real name is empty.
            loginText.setText(name.equals("") ? username : name);
            loginText.setTextColor(getResources().getColor(R.color.dark_green));
        }
        else
        {
            SpannableString text = new SpannableString(getResources().getString(R.string.slide_login_reg));
            int darkGreenColor = getResources().getColor(R.color.dark_green);
            int darkGrayColor = getResources().getColor(R.color.dark_gray);
            // The spans use fixed end-exclusive ranges 0–2, 3–4 and 5–7, so the slide_login_reg
            // text must be at least seven characters long.
            text.setSpan(new ForegroundColorSpan(darkGreenColor), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(darkGrayColor), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(darkGreenColor), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            loginText.setText(text);

            ((BaseFragmentActivity) getActivity()).sendDataToFragment(MoreFragment.class, null);
        }
    }

    @Override
    public void onClick(View view)
    {
        if(!AppUtils.tryAcquireClick()){
            return;
        }
        if (view.getId() == R.id.tv_slide_login)
        {
            boolean loggedIn = UserSession.getInstance().isLoggedIn();
            // Login state is read before the flow starts; if the user was already logged in, the
            // label is refreshed right away.
            LoginManager.startLoginFlow(getActivity(), false);
            if (loggedIn)
            {
                onReceiveData(null);
            }
        }
        else if (view.getId() == R.id.tv_slide_about)
        {
            // AboutFragment is a fragment: it is shown in the host, as SettingFragment shows it.
            ((BaseFragmentActivity) getActivity()).showFragment(AboutFragment.class);
        }
        else
        {
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            // Any other clicked view is a category button whose tag holds the id passed as
            // "CATEGORY_ID".
            intent.putExtra("CATEGORY_ID", Long.parseLong(view.getTag().toString()));
            startActivity(intent);
        }
    }
}
