/*
 * Static helpers for an Android app: number and text parsing and formatting, phone and number
 * checks, mapping order labels to codes and codes to resource strings, a shared image fade-in
 * listener, a click-rate limiter and touch-area expansion. The main shared state is a
 * click-statistics store. recordClickEvent and recordClickLink load a JSON list from the
 * "clickArray" preferences, bump a per-type counter and save the list back. Once 600 seconds have
 * passed since a stored start timestamp, they send both lists through uploadClickData, and a
 * successful upload subtracts the sent counts and restarts the timestamp. setAppContext must run
 * before any method that reads appContext.
 */
package cn.bribetec.mby.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bribetec.mby.R;
import cn.bribetec.mby.data.ClickTypeLinkData;
import cn.bribetec.mby.dialog.UpdateDialog;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Empty until setUpdateUrl is called; showDialogForCode passes it to the update dialog through
     * getUpdateUrl.
     */
    private static String updateUrl = "";
    /**
     * Milliseconds of the last accepted click in tryAcquireClick; its starting value of 0 lets the
     * first call pass.
     */
    private static long lastClickTime;

    /**
     * Shared context used by the click-statistics and build-type methods; it is null until
     * setAppContext is called, so those methods need that call first.
     */
    public static Context appContext;

    private static long spareTimestamp;

    /**
     * The single listener handed out by getImageListener; the constructor is private, so every
     * image load that uses it shares one set of loaded URIs.
     */
    private static FadeInImageListener imageListener = new FadeInImageListener();

    // Fades in each image the first time its URI finishes loading
    public static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Nothing in this file clears it, so within a process a URI fades in only on its first
         * completed load, and later loads of the same URI show without animation.
         */
        public static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

        private FadeInImageListener() {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // The cast requires the view given to the loader to be an ImageView.
                ImageView imageView = (ImageView) view;
                if (!loadedUrls.contains(imageUri)) {
                    loadedUrls.add(imageUri);
                    FadeInBitmapDisplayer.animate(imageView, 500);
                }
            }
        }
    }

    /**
     * Each map becomes one JSON object, and the array is stored as a string under key in the
     * "clickArray" preferences. An empty list stores "[]". apply() writes to disk asynchronously.
     */
    private static void saveClickArray(Context context, String key, List<Map<String, String>> array) {
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            Set<Map.Entry<String, String>> entrySet = array.get(i).entrySet();
            Iterator<Map.Entry<String, String>> it = entrySet.iterator();
            jsonObject = new JSONObject();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonArray.put(jsonObject);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("clickArray", Context.MODE_PRIVATE).edit();
        editor.putString(key, jsonArray.toString());
        editor.apply();
    }

    public static boolean isAllDigits(String input) {
        // Trailing zeros after a decimal point are stripped first, so "12.00" becomes "12" and
        // passes, while "12.50" becomes "12.5" and fails on the dot. An empty string passes
        // because the loop never runs.
        String trimmed = stripTrailingZeros(input);
        for (int i = trimmed.length(); --i >= 0; ) {
            if (!Character.isDigit(trimmed.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static double parseDoubleSafe(String input) {
        double parsed = 0.0d;
        try {
            // Any failure, including null or text such as "abc", is caught and leaves 0.0.
            parsed = Double.parseDouble(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsed;
    }

    public static String doubleToStringOrEmpty(double input) {
        String string = "";
        try {
            // 10.0E-7 is 1e-6, so zero, negatives and tiny values such as 5e-7 give an empty
            // string, while 2.5 gives "2.5".
            if (input < 10.0E-7d) {
                return string;
            }
            string = String.valueOf(input);
            return string;
        } catch (Exception e) {
            e.printStackTrace();
            return string;
        }
    }

    public static boolean isValidPhone(String phone) {

        // Mobile form: 11 characters beginning with 1.
        if (Pattern.compile("^[1][3,4,5,6,7,8,9][0-9]{9}$").matcher(phone).matches()) {
            return true;
        } else if (phone.contains("-")) {
            // With a dash, the part before must be 0 plus two or three digits and the part after
            // must be seven or eight digits, e.g. "010-1234567"; only the first two pieces are
            // checked.
            String[] p = phone.split("-");
            Pattern p0 = Pattern.compile("^0\\d{2,3}");//匹配"-"前面的数字
            Pattern p1 = Pattern.compile("^\\d{7,8}");//匹配"-"后面的数字
            return p.length > 1 && p0.matcher(p[0]).matches() && p1.matcher(p[1]).matches();
        } else {
            // Without a dash, a landline is 0 followed by nine to eleven digits.
            Pattern p0 = Pattern.compile("^0\\d{9,11}");
            return p0.matcher(phone).matches();
        }
    }

    /**
     * @return 是不是beta版
     */
    public static boolean isBetaBuild() {
        // Compares the app_env string resource, so appContext must already be set.
        return appContext.getResources().getString(R.string.app_env).equals(
                "beta");
    }

    public static long subtractParsedLongs(String startTime, String endTime) {
        // End minus start; a non-numeric string throws NumberFormatException, which propagates to
        // the caller.
        return Long.parseLong(endTime) - Long.parseLong(startTime);
    }

    public static int parseIntSafe(String input) {
        int parsed = 0;
        try {
            // Text such as "12.5", values outside the int range, or null all fall back to 0;
            // subtractUploaded relies on this when "times" is missing.
            parsed = Integer.parseInt(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsed;
    }

    public static void recordClickLink(int linkType, ClickTypeLinkData clickTypeLinkData) {
        // Stores a start timestamp only while the first-use flag is unset, so the 600-second
        // window starts at the first recorded click or at the last successful upload.
        refreshClickTimestamp();
        List<Map<String, String>> list = updateClickLinkList(linkType, clickTypeLinkData);
        // The list is saved before the expiry check so the upload reads it back with this click
        // included.
        saveClickArray(appContext, "clickArrayLinkKey", list);
        Log.i("AppUtils", "newClickEventArray: " + list);
        // Both stored lists are uploaded together, even though only the link list changed here.
        if (isClickTimeExpired()) {
            uploadClickData(loadClickArray(appContext, "clickArrayEventKey"), loadClickArray(appContext, "clickArrayLinkKey"));
        }
    }

    public static String formatTwoDecimals(double value) {
        // Always two fraction digits, e.g. 3 gives "3.00"; the decimal separator follows the
        // default locale.
        return new DecimalFormat("0.00").format(value);
    }

    public static String removeNullText(String str) {
        // Removes every occurrence, including inside longer words, e.g. "nullable" becomes "able".
        return str.replace("null", "");
    }

    public static List<Map<String, String>> updateClickEventList(int clickType) {
        // Returns the updated list without saving it; recordClickEvent does the saving.
        List<Map<String, String>> clickRecords = loadClickArray(appContext, "clickArrayEventKey");
        Map<String, String> newEntry = new HashMap<>();
        boolean matched = false;
        int clickCount = 1;
        if (clickRecords.size() != 0) {
            matched = false;
            clickCount = 1;
            int index = 0;
            while (index < clickRecords.size()) {
                Map<String, String> existingEntry = clickRecords.get(index);
                if (existingEntry.containsKey("click_type")
                        && existingEntry.get("click_type").equals(clickType + "")) {
                    // The matched entry is removed and its replacement appended at the end.
                    clickRecords.remove(index);
                    // A stored "times" that is missing or not an integer makes parseInt throw
                    // here. Example: stored {click_type "3", times "2"} with clickType 3 yields
                    // {click_type "3", times "3"} at the end of the list.
                    clickCount = Integer.parseInt(existingEntry.get("times")) + 1;
                    newEntry.put("click_type", clickType + "");
                    newEntry.put("times", clickCount + "");
                    clickRecords.add(newEntry);
                    matched = true;
                    // Only the first matching entry is updated.
                    break;
                }

                index++;
            }
        }
        // With no match or an empty store, a new entry with times "1" is appended.
        if (!matched) {
            newEntry.put("click_type", clickType + "");
            newEntry.put("times", clickCount + "");
            clickRecords.add(newEntry);
        }
        return clickRecords;
    }

    /**
     * A match compares "link_type" with linkType, while the stored "link_type" comes from
     * clickTypeLinkData. With an empty store or no match, an entry with times "1" is appended.
     */
    public static List<Map<String, String>> updateClickLinkList(int linkType, ClickTypeLinkData clickTypeLinkData) {
        List<Map<String, String>> clickRecords = loadClickArray(appContext, "clickArrayLinkKey");
        Map<String, String> newEntry = new HashMap<>();
        boolean matched = false;
        int clickCount = 1;
        if (clickRecords.size() != 0) {
            matched = false;
            clickCount = 1;
            int index = 0;
            while (index < clickRecords.size()) {
                Map<String, String> existingEntry = clickRecords.get(index);
                if (existingEntry.containsKey("link_type")
                        && existingEntry.get("link_type").equals(linkType + "")) {
                    clickRecords.remove(index);
                    // Example: a stored entry with link_type "2" and times "4" is replaced by one
                    // built from clickTypeLinkData with times "5".
                    clickCount = Integer.parseInt(existingEntry.get("times")) + 1;
                    newEntry.put("adv_type_id", clickTypeLinkData.getAdvTypeId());
                    newEntry.put("link_type", clickTypeLinkData.getLinkType() + "");
                    newEntry.put("link_value", clickTypeLinkData.getLinkValue());
                    newEntry.put("times", clickCount + "");
                    clickRecords.add(newEntry);
                    matched = true;
                    break;
                }
                index++;
            }
        }
        if (!matched) {
            newEntry.put("adv_type_id", clickTypeLinkData.getAdvTypeId());
            newEntry.put("link_type", clickTypeLinkData.getLinkType() + "");
            newEntry.put("link_value", clickTypeLinkData.getLinkValue());
            newEntry.put("times", clickCount + "");
            clickRecords.add(newEntry);
        }
        System.out.println("存储后的Link数组" + clickRecords);
        return clickRecords;
    }

    /**
     * apply() writes asynchronously.
     */
    public static void savePreference(Context context, String prefsName, String key, String value) {
        SharedPreferences.Editor preferencesEditor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.apply();
    }

    public static void recordClickEvent(int clickType) {
        refreshClickTimestamp();
        // Same flow as recordClickLink, but on the event list keyed by click_type.
        List<Map<String, String>> clickRecords = updateClickEventList(clickType);
        saveClickArray(appContext, "clickArrayEventKey", clickRecords);
        Log.i("AppUtils", "newClickEventArray: " + clickRecords);
        if (isClickTimeExpired()) {
            uploadClickData(loadClickArray(appContext, "clickArrayEventKey"),
                    loadClickArray(appContext, "clickArrayLinkKey"));
        }
    }

    /**
     * Removing the key listener and setting input type TYPE_NULL stops keyboard editing.
     */
    public static void disableTextInput(TextView textView) {
        textView.setKeyListener(null);
        textView.setInputType(InputType.TYPE_NULL);
    }

    public static int getPayChannelCode(Context context, String payMethod) {
        // The first switch turns the label into a case number: the third label keeps the initial
        // 2, and unknown labels get 65535, which the second switch sends to its default.
        char c = 2;
        switch (payMethod) {
            case "APP\u5185\u5fae\u4fe1\u3001\u652f\u4ed8\u5b9d\u652f\u4ed8":
                c = 0;
                break;
            case "\u5176\u5b83\u4ed8\u6b3e\u65b9\u5f0f":
                c = 1;
                break;
            case "\u5230\u5e97\u652f\u4ed8":
                break;
            case "\u5c0f\u5e03\u767d\u6761\u652f\u4ed8":
                c = 3;
                break;
            default:
                c = 65535;
                break;
        }
        // Only the fourth label yields 1; the other three labels and unknown labels yield 0.
        switch (c) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 0;
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    public static int getDeliveryCode(Context context, String deliveryMethod) {
        // Same two-step scheme as getPayChannelCode; here the second label keeps the initial 2.
        char c = 2;
        switch (deliveryMethod) {
            case "\u9001\u8d27\u4e0a\u95e8":
                c = 3;
                break;
            case "\u7269\u6d41\u53d1\u8d27":
                break;
            case "\u4e0a\u95e8\u81ea\u63d0":
                c = 0;
                break;
            case "\u5feb\u9012\u53d1\u8d27":
                c = 1;
                break;
            default:
                c = 65535;
                break;
        }
        // Resulting codes: first label 4, second 3, third 1, fourth 2, unknown 0.
        switch (c) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            default:
                return 0;
        }
    }

    public static boolean isValidNumber(String input) {

        // Accepts a non-negative number without leading zeros and with at most one fractional
        // digit: "0", "12", "12.5" and "12." match, while "01", "1.25" and "-1" do not.
        Pattern p = Pattern.compile("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,1})?$");
        Matcher m = p.matcher(input);

        if (!m.matches()) {
            return false;
        }
        return true;
    }

    public static FadeInImageListener getImageListener() {
        return imageListener;
    }

    /**
     * Only a successful response removes the uploaded clicks from both stored lists and restarts
     * the timestamp. On error or failure the data stays, so a later click past expiry uploads it
     * again.
     */
    public static void uploadClickData(final List<Map<String, String>> clickEvents, final List<Map<String, String>> clickLinks) {
        DataRequester apiRequest = new DataRequester(HttpModule.buildClickEvent(clickEvents, clickLinks), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int i, String str, Object obj) {
                System.out.println("点击数据返回成功" + obj);
                // The stored lists are reloaded instead of reusing the sent ones. Clicks recorded
                // while the request was in flight therefore stay, with only the sent counts
                // subtracted.
                saveClickArray(appContext, "clickArrayEventKey", subtractUploaded(loadClickArray(appContext, "clickArrayEventKey"), clickEvents));
                saveClickArray(appContext, "clickArrayLinkKey", subtractUploaded(loadClickArray(appContext, "clickArrayLinkKey"), clickLinks));
                // Restarts the 600-second window at the moment of a successful upload.
                saveClickTimestamp();
            }

            @Override
            public void onDataError(int i, String str) {
                System.out.println("点击数据onDataError" + i);
            }

            @Override
            public void onFailure(int i) {
                System.out.println("点击数据onFailure" + i);
            }
        });
        apiRequest.fetchAndLog();
    }

    // Lowers each stored entry's "times" by the uploaded count, dropping entries that reach zero
    private static List<Map<String, String>> subtractUploaded(List<Map<String, String>> current, List<Map<String, String>> uploaded) {
        for (Map<String, String> sent : uploaded) {
            // Entries are matched on every key except times.
            Map<String, String> sentKey = new HashMap<>(sent);
            sentKey.remove("times");
            for (int i = 0; i < current.size(); i++) {
                Map<String, String> entry = new HashMap<>(current.get(i));
                // Example: stored times "5" and sent times "3" leave 2, so the entry stays with
                // "2"; sent "5" leaves 0 and the entry is removed. A missing times counts as 0
                // through parseIntSafe.
                int left = parseIntSafe(entry.remove("times")) - parseIntSafe(sent.get("times"));
                // Only the first equal entry is adjusted for each sent entry, and the break stops
                // the index loop right after a removal.
                if (entry.equals(sentKey)) {
                    if (left > 0) {
                        // Writes into the list's own map, because entry is a copy.
                        current.get(i).put("times", left + "");
                    } else {
                        current.remove(i);
                    }
                    break;
                }
            }
        }
        // The list passed in is changed in place and also returned.
        return current;
    }

    public static int getPayMethodCode(Context context, String payMethod) {
        char c = 2;
        switch (payMethod) {
            case "APP\u5185\u5fae\u4fe1\u3001\u652f\u4ed8\u5b9d\u652f\u4ed8":
                c = 0;
                break;
            case "\u5176\u5b83\u4ed8\u6b3e\u65b9\u5f0f":
                c = 1;
                break;
            case "\u5230\u5e97\u652f\u4ed8":
                break;
            case "\u5c0f\u5e03\u767d\u6761\u652f\u4ed8":
                c = 3;
                break;
            default:
                c = 65535;
                break;
        }
        // Resulting codes: first label 1, second 2, third 3, fourth 1, unknown 0.
        switch (c) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    public static String refreshClickTimestamp() {

        // Current time in whole seconds, returned whether or not anything is stored.
        String DateStr = String.valueOf(System.currentTimeMillis() / 1000);

        // The "clickFirst" flag is written once and never cleared here, so later calls never
        // overwrite the start timestamp; only saveClickTimestamp moves it.
        if (getPreference(appContext, "clickFirst", "clickFirst2").length() == 0) {
            savePreference(appContext, "clickTimeStamp", "clickTimeStampKey", DateStr);
            savePreference(appContext, "clickFirst", "clickFirst2", "clickFirst2");
        }

        return DateStr;
    }

    public static List<Map<String, String>> loadClickArray(Context context, String key) {
        List<Map<String, String>> list = new ArrayList<>();
        // A missing key reads as "", which gives an empty list.
        String string = context.getSharedPreferences("clickArray", Context.MODE_PRIVATE).getString(key, "");
        try {
            if (!TextUtils.isEmpty(string)) {
                // On malformed JSON, parsing stops and the maps added before the error are
                // returned. Every value is read back as a string, matching what saveClickArray
                // stored.
                JSONArray jSONArray = new JSONArray(string);
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    Map<String, String> hashMap = new HashMap<>();
                    JSONArray names = jSONObject.names();
                    if (names != null) {
                        for (int i2 = 0; i2 < names.length(); i2++) {
                            String string2 = names.getString(i2);
                            hashMap.put(string2, jSONObject.getString(string2));
                        }
                    }
                    list.add(hashMap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String getPreference(Context context, String prefsName, String key) {
        // Returns "" when the key is absent, which refreshClickTimestamp and isClickTimeExpired
        // treat as unset.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static int getErrorDrawable(int i) {
        // 602 has its own error image; every other code, known or not, gets the generic one.
        switch (i) {
            case 602:
                return R.drawable.pro_error_602;
            default:
                return R.drawable.pro_error;
        }
    }

    public static String formatOneDecimal(double value) {
        // One fraction digit, e.g. 2 gives "2.0".
        return new DecimalFormat("0.0").format(value);
    }

    public static String formatNoDecimals(double value) {
        // No fraction digits, e.g. 2.0 gives "2".
        return new DecimalFormat("0").format(value);
    }

    // Allows at most one click per 500 ms
    public static boolean tryAcquireClick() {
        long dateTime = System.currentTimeMillis();
        // Example: a click accepted at 1000 ms blocks calls at 1200 ms and admits one at 1500 ms.
        // The limit is shared by every caller in the process.
        if (dateTime - lastClickTime >= 500L) {
            lastClickTime = dateTime;
            return true;
        }
        return false;
    }

    public static String firstWordOf(String phrase) {
        // An empty phrase gives a single space; otherwise the text before the first space is
        // returned, e.g. "New York" gives "New". A phrase with no space makes indexOf return -1,
        // and substring then throws.
        if (phrase.equals(""))
            return " ";
        else
            return phrase.substring(0, phrase.indexOf(" "));
    }

    public static String stripTrailingZeros(String value) {

        // Applies only when a dot sits after the first character: "12.500" gives "12.5" and "3.00"
        // gives "3", while "100" and ".50" come back unchanged.
        if (value.indexOf(".") > 0) {
            value = value.replaceAll("0+?$", "");// 去掉后面无用的零
            value = value.replaceAll("[.]$", "");// 如小数点后面全是零则去掉小数点
        }
        return value;
    }

    // True once at least 600 seconds have passed since the stored click timestamp
    public static boolean isClickTimeExpired() {
        boolean present = false;
        String firstDateStr = getPreference(appContext, "clickTimeStamp", "clickTimeStampKey");
        // No stored start timestamp means not expired.
        if (firstDateStr.length() != 0) {
            // Reuses refreshClickTimestamp to get the current seconds.
            String lastDateStr = refreshClickTimestamp();
            // Example: stored 1000 and now 1600 differ by 600, which counts as expired; a stored
            // 1001 would not.
            if (subtractParsedLongs(firstDateStr, lastDateStr) >= 600L) {
                present = true;
            }
        }
        return present;
    }

    public static void saveClickTimestamp() {

        String string = String.valueOf(System.currentTimeMillis() / 1000);
        // Uses whole seconds like refreshClickTimestamp, so the subtraction in isClickTimeExpired
        // compares like units.
        savePreference(appContext, "clickTimeStamp", "clickTimeStampKey", string);//把当前日期保存
    }

    public static boolean isDebugBuild() {
        // Compares the app_env string resource, so appContext must already be set.
        return appContext.getResources().getString(R.string.app_env).equals(
                "debug");
    }

    /**
     * Returns whether the code was handled. Only 505 opens the update dialog, which uses
     * updateUrl.
     */
    public static boolean showDialogForCode(Context context, int code, String message) {
        switch (code) {
            case 505:
                new UpdateDialog(context, R.style.AppDialogStyle, getUpdateUrl(), message).show();
                return true;
            default:
                return false;
        }
    }

    public static String getUpdateUrl() {
        return updateUrl;
    }

    public static String getDeliveryText(Context context, int deliveryType) {
        // Codes 1 to 4, the range getDeliveryCode returns for known labels, map to the four
        // delivery strings; anything else gives "".
        switch (deliveryType) {
            case 1:
                return context.getString(R.string.str_order_delivery_1);
            case 2:
                return context.getString(R.string.str_order_delivery_2);
            case 3:
                return context.getString(R.string.str_order_delivery_3);
            case 4:
                return context.getString(R.string.str_order_delivery_4);
            default:
                return "";
        }
    }

    public static String getPrepayTypeText(Context context, int prepayType) {
        // Codes 1 to 4 map to the prepay-type strings; anything else gives "".
        switch (prepayType) {
            case 1:
                return context.getString(R.string.str_order_prepay_type_online);
            case 2:
                return context.getString(R.string.str_order_prepay_type_offline);
            case 3:
                return context.getString(R.string.str_order_prepay_type_bl);
            case 4:
                return context.getString(R.string.str_order_prepay_type_shop_pay);
            default:
                return "";
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void expandTouchArea(final View view) {
        // Uses the 100-pixel default on every side.
        expandTouchArea(view, null);
    }

    public static void setUpdateUrl(String url) {
        updateUrl = url;
    }

    // Enlarges the view's touch area inside its parent; defaults to 100px on each side
    public static void expandTouchArea(final View view, final Rect rect) {
        // The caller's rect is copied into extra, so changing it after this call does not affect
        // the posted expansion.
        final Rect extra = new Rect(100, 100, 100, 100);
        if (rect != null) {
            extra.left = rect.left;
            extra.top = rect.top;
            extra.right = rect.right;
            extra.bottom = rect.bottom;
        }
        // A view whose parent is not a View, such as a root view, gets no expansion.
        if (view.getParent() instanceof View) {
            final View parent = (View) view.getParent();
            // Posted to run later on the parent's thread, so the hit rectangle is read after
            // pending layout rather than right away.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    view.setEnabled(true);
                    view.getHitRect(rect);
                    // Example: a hit rect of (10, 10, 50, 50) with the default 100 becomes (-90,
                    // -90, 150, 150) in parent coordinates.
                    rect.left -= extra.left;
                    rect.top -= extra.top;
                    rect.right += extra.right;
                    rect.bottom += extra.bottom;
                    // A parent holds one touch delegate, so expanding a second child of the same
                    // parent replaces the first child's delegate.
                    parent.setTouchDelegate(new TouchDelegate(rect, view));
                }
            });
        }
    }
}
