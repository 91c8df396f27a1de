/*
 * A web view that enables JavaScript and DOM storage, exposes the JsInterceptor bridge, and routes
 * every URL load through its list of UrlHandler interceptors before the view may load it. Page
 * progress and title go to the UrlCallback, and file inputs go to the FileChooser, both set by the
 * host after construction. Its client also records each started URL in UrlRegistry and, after
 * setNeedReload(true), clears history once the next page finishes.
 */
package com.quabevik.libmarsview.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.quabevik.libmarsview.MarsConfig;
import com.quabevik.libmarsview.callback.JsInterceptor;
import com.quabevik.libmarsview.callback.UrlCallback;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.utils.FileChooser;
import com.quabevik.libmarsview.utils.UrlRegistry;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The X5 web view (the system WebView when the X5 core is absent) with the page's URL interceptors,
 * the JS bridge, the file chooser and the page callbacks.
 */
public class MarsWebView extends WebView {
    /**
     * Checked in insertion order by dispatch; the first to accept a URL wins.
     */
    private final List<UrlHandler> interceptors = new ArrayList<>();
    private final MarsWebClient webClient = new MarsWebClient();
    private JsInterceptor jsIntercept;
    private UrlCallback urlCallback;
    private FileChooser fileChooser;

    public MarsWebView(Context context) {
        super(context);
        init();
    }

    public MarsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        // On from construction; disableJavaScript turns it off in the same settings.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        jsIntercept = new JsInterceptor(this);
        // Pages reach the bridge as a global object named by MarsConfig's view name, read once
        // here.
        addJavascriptInterface(jsIntercept, MarsConfig.getInstance().getViewName());
        setWebViewClient(webClient);
        // urlCallback and fileChooser are read when each event fires, so they may be set after
        // construction; while null, those events are ignored.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (urlCallback != null) urlCallback.onPageProgress(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (urlCallback != null) urlCallback.onPageTitle(title);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<android.net.Uri[]> callback, FileChooserParams params) {
                // With no chooser set it returns false, telling the view no chooser was shown.
                return fileChooser != null && fileChooser.open(callback, params);
            }
        });
    }

    /** Offers the URL to the interceptors in the order they were added; true when one took it. */
    public boolean dispatch(String url) {
        // A handler that returns false leaves the URL to the next one; when none takes it the view
        // loads it itself.
        for (UrlHandler handler : interceptors) {
            if (handler.handle(this, url)) {
                return true;
            }
        }
        return false;
    }

    public JsInterceptor getJsIntercept() {
        return jsIntercept;
    }

    public void disableJavaScript() {
        getSettings().setJavaScriptEnabled(false);
    }

    public void addInterceptor(UrlHandler urlHandler) {
        interceptors.add(urlHandler);
    }

    public void setDebugModel(boolean debug) {
        // A static call, so it is not tied to this instance.
        WebView.setWebContentsDebuggingEnabled(debug);
    }

    public void setFileChooser(FileChooser fileChooser) {
        this.fileChooser = fileChooser;
    }

    public void setUrlCallback(UrlCallback urlCallback) {
        this.urlCallback = urlCallback;
    }

    public MarsWebClient getWebClient() {
        return webClient;
    }

    public class MarsWebClient extends WebViewClient {
        /**
         * Set by setNeedReload and consumed by the next onPageFinished.
         */
        private boolean needReload;

        /** The next finished page becomes the first of the history (a reload for a new user must not go back to the old one). */
        public void setNeedReload(boolean needReload) {
            this.needReload = needReload;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True stops the view from loading the URL itself; false lets it load normally.
            return dispatch(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every started page's URL is recorded, before any interceptor or callback sees the
            // finished page.
            UrlRegistry.getInstance().addUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The flag is reset first so clearing happens once; clearing after the page finished
            // keeps that page as the only history entry.
            if (needReload) {
                needReload = false;
                view.clearHistory();
            }
            if (urlCallback != null) urlCallback.onPageFinished(view);
        }
    }
}
