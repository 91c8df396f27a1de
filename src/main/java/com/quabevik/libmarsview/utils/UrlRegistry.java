/*
 * Singleton list of decoded URLs; addUrl keeps entries that share an authority and path apart or
 * merges them, depending on how their queries compare.
 */
package com.quabevik.libmarsview.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class UrlRegistry {
    /**
     * Set from InstanceHolder on the first getInstance call, so both always refer to the same
     * object.
     */
    private static UrlRegistry instance;
    private ArrayList<String> urls = new ArrayList<>();

    public static UrlRegistry getInstance() {
        if(instance != null) {
            return instance;
        }
        instance = InstanceHolder.instance;
        return instance;
    }

    public void addUrl(String u) {
        String curUrl = Uri.decode(u);
        Uri currUri = Uri.parse(curUrl);
        if(urls.size() < 1) {
            urls.add(curUrl);
        } else if(!urls.contains(curUrl)) {
            String curBaseUrl = currUri.getAuthority() + currUri.getPath();

            List<String> removes = new ArrayList<>();
            for(String url : urls) {
                Uri temUri = Uri.parse(Uri.decode(url));
                String tempBaseUrl = temUri.getAuthority() + temUri.getPath();
                if(tempBaseUrl.equals(curBaseUrl)) {
                    String curQuery = currUri.getQuery();
                    String tempQuery = temUri.getQuery();
                    if(TextUtils.isEmpty(tempQuery)) {
                        removes.add(url);
                    } else if(!TextUtils.isEmpty(curQuery) && curQuery.equals(tempQuery)) {
                        removes.add(curUrl);
                    } else if(!TextUtils.isEmpty(curQuery) && curQuery.contains(tempQuery) && curQuery.contains("sdkInfo")) {
                        removes.add(curUrl);
                    }
                }
            }
            urls.add(curUrl);
            urls.removeAll(removes);
        }
    }

    public void clear() {
        urls.clear();
    }

    private static class InstanceHolder {
        static UrlRegistry instance = new UrlRegistry();
    }
}
