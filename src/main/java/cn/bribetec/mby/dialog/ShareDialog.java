/*
 * Share chooser dialog offering a close button and three share targets. Every target click first
 * dismisses the dialog and then calls the matching ShareListener method, if a listener was given.
 * The close button only dismisses.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bribetec.mby.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private Context context;

    /**
     * 构造
     */
    public ShareDialog(Context context, int themeResId, ShareListener listener) {
        super(context, themeResId);

        this.context = context;
        this.listener = listener;

        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        //inflate视图
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        // Full width with wrapped height makes the share panel span the dialog horizontally.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        this.setContentView(view);

        findViewById(R.id.btn_share_close).setOnClickListener(this);
        findViewById(R.id.ll_share_wx).setOnClickListener(this);
        findViewById(R.id.ll_share_pyq).setOnClickListener(this);
        findViewById(R.id.ll_share_qq).setOnClickListener(this);
    }

    /**
     * 选择分享方式后的回调接口
     */
    public interface ShareListener {
        void onWechatShare();
        void onMomentsShare();
        void onQqShare();
    }

    //调接口
    private ShareListener listener;

    @Override
    public void onClick(View v) {

        // Clicks from any other view match no case and leave the dialog open.
        switch (v.getId()) {

            case R.id.btn_share_close:
                this.dismiss();
                break;

            case R.id.ll_share_wx:
                this.dismiss();
                if(listener != null)
                    listener.onWechatShare();
                break;

            case R.id.ll_share_pyq:
                this.dismiss();
                if(listener != null)
                    listener.onMomentsShare();
                break;

            case R.id.ll_share_qq:
                this.dismiss();
                if(listener != null)
                    listener.onQqShare();
                break;
        }
    }
}
