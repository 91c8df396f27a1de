/*
 * Lets taps on images in a loaded page open the image viewer activity with the whole page's image
 * list. Both constructors register a JavaScript bridge; collectImages injects a script that sends
 * every img src back as JSON, and bindImageClick injects handlers that report the tapped src. The
 * bridge stores the latest list and puts a copy of it, with the tapped url, in the intent.
 */
package cn.bribetec.mby.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.bribetec.mby.frames.ShowImageFromWebActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * WebView whose page images open in ShowImageFromWebActivity when tapped. Callers enable
 * JavaScript and call collectImages() then bindImageClick(view) from onPageFinished.
 */
public class ShowImageWebView extends WebView {

    /**
     * Replaced as a whole by setImages and only copied elsewhere; volatile because bridge methods
     * run on a WebView thread, not the UI thread.
     */
    private volatile ArrayList<String> imageUrls = new ArrayList<String>();

    public ShowImageWebView(Context context) {
        super(context);
        // The name must match window.imageListener in both injected scripts.
        addJavascriptInterface(new ImageBridge(), "imageListener");
    }

    public ShowImageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new ImageBridge(), "imageListener");
    }

    /** 收集页面中所有图片的地址 */
    public void collectImages() {
        loadUrl("javascript:(function(){var objs=document.getElementsByTagName('img');var urls=[];"
                + "for(var i=0;i<objs.length;i++){urls.push(objs[i].src);}"
                + "window.imageListener.setImages(JSON.stringify(urls));})()");
    }

    /** 为页面中的图片添加点击事件 */
    public void bindImageClick(WebView view) {
        // Runs on the given view, so the handlers go onto whichever WebView is passed.
        view.loadUrl("javascript:(function(){var objs=document.getElementsByTagName('img');"
                + "for(var i=0;i<objs.length;i++){objs[i].onclick=function(){window.imageListener.openImage(this.src);};}})()");
    }

    private class ImageBridge {

        @JavascriptInterface
        public void setImages(String json) {
            ArrayList<String> urls = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            imageUrls = urls;
        }

        @JavascriptInterface
        public void openImage(String url) {
            Context context = getContext();
            Intent intent = new Intent(context, ShowImageFromWebActivity.class);
            intent.putStringArrayListExtra("images", new ArrayList<String>(imageUrls));
            intent.putExtra("image", url);
            // Starting an activity from a non-Activity context needs a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
