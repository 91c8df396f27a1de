/*
 * Shows a piece of HTML in a dialog's web view. The constructor inflates the layout, keeps the
 * close button wired to dismiss, and turns on wide viewport and JavaScript. loadContent wraps the
 * given fragment in an HTML shell whose style scales every image to the screen width. It then
 * installs a WebViewClient and loads the markup. Because webView is only assigned in initViews,
 * loadContent works only on a constructed dialog, and it returns the dialog so a call can be
 * chained before show().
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

import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.ShowImageWebView;

public class BookingDetailDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private cn.bribetec.mby.controls.ShowImageWebView webView;
    final String mimeType = "text/html";
    final String encoding = "utf-8";
    public BookingDetailDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initViews();
    }
    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_booking_detail_content, null);
        // Full width with wrapped height makes the content span the dialog horizontally while
        // growing only as tall as it needs.
        ViewGroup.LayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        this.setContentView(view);
        findViewById(R.id.btn_wallet_content_close).setOnClickListener(this);
        webView = (ShowImageWebView) findViewById(R.id.wv_wallet_content_webview);
        WebSettings settings = webView.getSettings();
        // Wide viewport lets the viewport meta tags added in loadContent control the page width.
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
    }
    public BookingDetailDialog loadContent(String content) {
        try {
            // The img rule (width 100%, height auto) shrinks or stretches each image to the view
            // width and keeps its aspect ratio.
            content = "<html><header><style type=\"text/css\"> img {width:100%;height:auto;}</style><meta name='viewport' content='width=device-width, initial-scale=1'> <meta name='viewport' content='width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no'/></header>" +
                    content +
                    "</body></html>";
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs only once the page has finished, so the web view's image helpers act on
                    // the fully loaded markup.
                    webView.collectImages();
                    webView.bindImageClick(view);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any load error shows the same short toast, which asks the user to check
                    // their network settings.
                    Toast.makeText(context, "请检查您的网络设置", Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true after loading the URL here keeps link navigation inside this
                    // web view.
                    view.loadUrl(url);
                    return true;
                }
            });
            // The markup is loaded as data with a null base URL, so relative links have no base to
            // resolve against.
            webView.loadDataWithBaseURL(null, content, mimeType, encoding, null);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_wallet_content_close){
            this.dismiss();
        }
    }
}
