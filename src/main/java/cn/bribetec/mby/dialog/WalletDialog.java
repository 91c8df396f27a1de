/*
 * Shows a dialog with a title, a time range and HTML content taken from a JSON object, rendering
 * the content in a ShowImageWebView with JavaScript turned on. The constructor inflates the layout
 * and sets up the web view. bindData must be called after it: it fills the texts, wraps the HTML,
 * loads it and returns the dialog, so show() can be chained. The close button is the only click it
 * handles.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.ShowImageWebView;

import org.json.JSONObject;

public class WalletDialog extends Dialog implements View.OnClickListener {
    final String mimeType = "text/html";
    final String encoding = "utf-8";
    private Context context;
    private ShowImageWebView webView;

    public WalletDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_wallet_content, null);
        contentView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);

        findViewById(R.id.btn_wallet_content_close).setOnClickListener(this);
        webView = (ShowImageWebView) findViewById(R.id.wv_wallet_content_webview);

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        // JavaScript is turned on for the page that bindData loads, including the image handling
        // set up in onPageFinished.
        settings.setJavaScriptEnabled(true);
    }

    /**
     * obj must be a JSONObject with string keys name, start_time, end_time and content; a wrong
     * type or a missing key is caught and printed. All three text keys are read before any
     * setText, so a missing end_time leaves both labels unchanged, while a missing content sets
     * the labels but loads nothing.
     */
    public WalletDialog bindData(Object obj) {
        UITextView tvTime = (UITextView) findViewById(R.id.tv_wallet_time);
        UITextView tvName = (UITextView) findViewById(R.id.tv_wallet_name);
        try {
            JSONObject json = (JSONObject) obj;
            String name = json.getString("name");
            String start = json.getString("start_time");
            String end = json.getString("end_time");

            tvName.setText(name);
            // For example, start "09:00" and end "18:00" show as "09:00——18:00".
            tvTime.setText(start + "——" + end);
            String html = json.getString("content");

            // The wrapper stretches every img to the view width with proportional height and adds
            // viewport tags. The server's HTML is then appended as it is, followed by the closing
            // tags.
            String showImageScript =
                "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style><meta name='viewport' content='width=device-width, initial-scale=1'>"
                    + " <meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/></header>";
            showImageScript += html;
            showImageScript += "</body></html>";

            /* 加载webView */
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // After each finished load, the view's collectImages runs first and
                    // bindImageClick second.
                    webView.collectImages();
                    webView.bindImageClick(view);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                    // Every load error, whatever its code, shows the same network message.
                    Toast.makeText(context,  "请检查您的网络设置", Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String s) {
                    // Links open inside this same web view rather than in another app.
                    view.loadUrl(s);
                    return true;
                }
            });
            // With a null base URL the page loads as about:blank, so relative links and image
            // paths in the content have no base to resolve against.
            webView.loadDataWithBaseURL(null, showImageScript, mimeType, encoding, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_wallet_content_close:
                dismiss();
                break;
        }
    }
}
