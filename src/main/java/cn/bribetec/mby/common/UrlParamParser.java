/*
 * Splits the query part of a URL into an insertion-ordered map. A "url=" parameter gets special
 * handling: everything after it is URL-decoded as one value, so a nested URL with its own & and =
 * is not split apart. parseUrl rewrites the scheme to http so that java.net.URL accepts custom
 * schemes. Input without "://", or input that fails to parse, yields an empty map.
 */
package cn.bribetec.mby.common;

import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL 参数解析工具类
 */
public class UrlParamParser {

    public static Map<String, String> parseUrlParams(String strURL) {
        String strAllParam = null;
        Map<String, String> mapRequest = new LinkedHashMap<String, String>();
        URL url = parseUrl(strURL);
        if (url == null) return mapRequest;

        try {
            String strUrl = url.toString();
            // Takes what follows the last '?'. With no '?', lastIndexOf gives -1, so the whole URL
            // string is treated as the query.
            strAllParam =  strUrl.substring(strUrl.lastIndexOf("?") + 1);
            if(strAllParam==null){
                return mapRequest;
            }
            String strTradeParam = strAllParam;
            if (strAllParam.contains("url=")) {		// 参数中包含了url字段
                String strKey = "url=";
                int nPos = strAllParam.indexOf(strKey);
                String strUrlEncode = strAllParam.substring(nPos + strKey.length());
                mapRequest.put("url", URLDecoder.decode(strUrlEncode, "UTF-8"));
                strTradeParam = strAllParam.substring(0, nPos);
            }

            if (strTradeParam.length() > 0) {
                String[] arrSplit = null;
                arrSplit = strTradeParam.split("&");

                for (String strSplit : arrSplit) {
                    int nPos = strSplit.indexOf("=");
                    // Pairs with no '=', an empty key or an empty value are dropped. A repeated
                    // key overwrites the earlier value but keeps its first position, and values
                    // here are not decoded.
                    if(nPos > 0 && nPos < strSplit.length() - 1){
                        String strKey = strSplit.substring(0, nPos);
                        String strValue = strSplit.substring(nPos + 1);
                        mapRequest.put(strKey, strValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapRequest;
    }

    /**
     * 把一个字符串的url转成URL对象（协议统一替换为 http）
     */
    private static URL parseUrl(String url){
        URL tmpUrl = null;
        if (url == null || url.length() == 0 || !url.contains("://")) return null;

        try {
            url = url.substring(url.indexOf("://"));
            url = "http" + url ;
            tmpUrl = new URL(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return tmpUrl;
    }
}
