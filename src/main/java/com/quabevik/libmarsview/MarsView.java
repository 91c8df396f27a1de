/*
 * LinearLayout that inflates a layout holding a MarsWebView and forwards loading, lifecycle,
 * interceptor and callback calls to it. getMarsCore exposes the inner view for history navigation.
 * After release the inner reference is null, so getMarsCore returns null and the null-checked
 * setters do nothing.
 */
package com.quabevik.libmarsview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quabevik.libmarsview.callback.JsInterceptor;
import com.quabevik.libmarsview.callback.UrlCallback;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.utils.FileChooser;
import com.quabevik.libmarsview.webview.MarsWebView;

public class MarsView extends LinearLayout {

    private LinearLayout webViewGroup;
    private MarsWebView marsWebView;
    private JsInterceptor jsIntercept;

    public MarsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MarsView(Context context) {
        super(context);
        initView();
    }

    public MarsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * Every constructor ends here. The inflate attaches the layout into this view, and jsIntercept
     * is read from the web view once.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.mars_webview, this, true);
        webViewGroup = (LinearLayout) findViewById(R.id.mars_web_view_group);
        marsWebView = (MarsWebView) findViewById(R.id.mars_web_view_content);
        jsIntercept = marsWebView.getJsIntercept();
    }


    /**
     * 把功能都停止掉
     */
    public void stop() {
        // BaseMarsActivity calls this from onStop.
        marsWebView.disableJavaScript();
    }


    /**
     * 添加监听
     *
     * @param urlHandler url监听
     */
    public void addWebListener(UrlHandler urlHandler) {
        marsWebView.addInterceptor(urlHandler);
    }


    /**
     * 加载URL
     *
     * @param finalUrl 最终的URL
     */
    public void loadUrl(String finalUrl) {
        marsWebView.loadUrl(finalUrl);
    }


    /**
     * 页面恢复
     */
    public void resume() {
        marsWebView.onResume();
    }


    /**
     * 内置WebView释放
     */
    public void release() {
        // Empties the group, blanks the page, stops loading, turns off JavaScript, clears history,
        // removes child views and destroys the view, in that order. Any Throwable is swallowed,
        // and marsWebView ends null either way.
        try{
            webViewGroup.removeAllViews();
            if (marsWebView != null) {
                marsWebView.loadUrl("about:blank");
                marsWebView.stopLoading();
                marsWebView.getSettings().setJavaScriptEnabled(false);
                marsWebView.clearHistory();
                marsWebView.removeAllViews();
                marsWebView.destroy();
            }
        }catch (Throwable e){
            marsWebView = null;
        }
        marsWebView = null;
    }


    /**
     * 获取真实的WebView
     *
     * @return 真实WebView
     */
    public MarsWebView getMarsCore() {
        return marsWebView;
    }


    public void setDebugModel(boolean isDebug) {
        // Only turns debug on; passing false does nothing.
        if (marsWebView != null && isDebug) {
            marsWebView.setDebugModel(true);
        }
    }


    public void setFileChooser(FileChooser fileChooser) {
        if (marsWebView != null) {
            marsWebView.setFileChooser(fileChooser);
        }
    }

    public void setUrlCallback(UrlCallback urlCallback) {
        if (marsWebView != null) {
            marsWebView.setUrlCallback(urlCallback);
        }
    }
}
