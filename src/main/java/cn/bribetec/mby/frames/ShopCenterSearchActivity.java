/*
 * Shop search entry screen: a text field and a search button that both open the result screen,
 * passing the typed text as the "SEARCH_KEY" extra. The activity registers itself with the
 * application list in onCreate and removes itself in onDestroy.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.bribetec.base.ui.UIEditText;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.controls.TitleBar;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

public class ShopCenterSearchActivity extends UMBaseActivity {

    private void initViews() {
        // --------------返回按钮关闭当前界面-----------
        TitleBar mTitleBar = (TitleBar)findViewById(R.id.tb_shop_center_search);
        mTitleBar.setOnTitleBarClickListener(new TitleBar.TitleBarClickListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }

            @Override
            public void onRightClick(View v, boolean ensure) {

            }
        });

        searchInput = (UIEditText) findViewById(R.id.et_shop_center_search);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Go, Done and Search actions from the keyboard all count as a submit; returning
                // true consumes them, while other actions return false and keep their default
                // handling.
                if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {

                    Intent intent = new Intent(ShopCenterSearchActivity.this, ShopCenterSearchResultActivity.class);

                    // The text is sent as typed, empty or not; the search screen stays open
                    // underneath the result screen.
                    intent.putExtra("SEARCH_KEY", searchInput.getText().toString());

                    startActivity(intent);

                    return true;

                }

                return false;
            }

        });

        UITextView tvGoToSearch = (UITextView) findViewById(R.id.tv_go_to_search_result);

        tvGoToSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShopCenterSearchActivity.this, ShopCenterSearchResultActivity.class);

                // Same extra key as the keyboard path, so both ways of starting a search reach the
                // result screen in the same form.
                intent.putExtra("SEARCH_KEY", searchInput.getText().toString());

                startActivity(intent);

            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_shop_center_search);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Undoes the addActivity call from onCreate before the base class tears down.
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    private UIEditText searchInput;
}
