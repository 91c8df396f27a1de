/*
 * Runs the launch screen: builds its layout in code, checks login, then fetches version and global
 * config before moving on to the main screen. Release builds go through checkVersion, which may
 * show an update dialog, then fetchConfig; debug and beta builds call fetchConfig(3000) directly.
 * A successful fetchConfig stores the config, starts auto login and the category load, fades in
 * the enter button and posts a delayed AUTO_ENTER message to WelcomeHandler, which calls enterMain
 * or, if the screen is paused, defers it to onResume through enterOnResume. A VIEW intent is
 * routed by host to a product, shop, info, cooperation or search screen opened on top of this one
 * while the config chain keeps running. The flags entered, exiting and paused together make the
 * main screen start at most once and not after the user has left.
 */
package cn.bribetec.mby.frames;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UIAttr;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.common.NumberUtils;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.DetailSearchData;
import cn.bribetec.mby.dialog.LoadingDialog;
import cn.bribetec.mby.dialog.UpdateDialog;
import cn.bribetec.mby.frames.fragments.SettingFragment;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends UMBaseActivity {

    private static final String TAG = "WelcomeActivity";

    //加入、进入按钮
    private TextView enterButton;
    /**
     * Holds only a weak reference back to this activity, so delayed messages still queued after
     * the screen is gone find null and do nothing.
     */
    private WelcomeHandler handler;

    //已进入主页面
    private boolean entered = false;

    //已退出
    private boolean exiting = false;
    // 界面在后台（如深度链接打开的页面在上面）时到期的自动进入，回到本界面时再进入
    private boolean paused = false;
    /**
     * Set when AUTO_ENTER arrives while paused; onResume then calls enterMain.
     */
    private boolean enterOnResume = false;
    private boolean animationDone;
    private DetailSearchData searchData;
    private UpdateDialog updateDialog;

    /**
     * 取得URL中的参数
     */
    private static Map<String, String> parseQuery(String url) {
        // Example: "x?msg=abc&flag&&a=b=c" yields msg to "abc", flag to "", and a to "b"; empty
        // pieces are skipped, text after a second "=" is dropped, and a repeated key keeps its
        // last value.
        Map<String, String> map = new HashMap<String, String>();

        url = extractQuery(url);
        if (url == null) {
            return map;
        }

        String[] params = url.split("[&]");
        for (String param : params) {
            String[] keyvalue = param.split("[=]");
            if (keyvalue.length > 1) {
                map.put(keyvalue[0], keyvalue[1]);
            } else {
                if (!keyvalue[0].isEmpty()) {
                    map.put(keyvalue[0], "");
                }
            }
        }
        return map;
    }

    private void fetchConfig(final int delay) {
        // 请求远程服务
        String url = HttpModule.buildGlobalConfig();
        // Only the success path moves the launch forward; a network failure opens the error
        // screen, whose result code 8001 restarts from checkVersion in onActivityResult.
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(WelcomeActivity.this);
            }

            @Override
            public void onDataError(int code, String message) {
                Toast.makeText(WelcomeActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                AppConfig.getInstance().parseServerConfig((JSONObject) data);
                LoginManager.autoLogin(WelcomeActivity.this, null, false);
                // The category request runs in the background and its failure is ignored, so
                // showEnterButton follows at once.
                loadCategories();
                showEnterButton(delay);

            }
        }).fetchAndLog();
    }

    /**
     * 取得URL中，?后面的参数字符串
     */
    private static String extractQuery(String url) {
        url = url.trim();
        // Only the piece between the first and second "?" is returned, so "a?b?c" gives "b"; "?x"
        // gives "x", while "a?" gives null because split drops the trailing empty piece.
        String[] strCollection = url.split("[?]");
        if (url.length() > 1 && strCollection.length > 1 && strCollection[1] != null) {
            return strCollection[1];
        } else {
            return null;
        }
    }

    /**
     * 尝试进入主页面
     */
    private synchronized void enterMain() {
        // Without a saved config the dialog is shown and entered stays false, so a later call
        // shows the dialog again instead of entering.
        if (!AppConfig.getInstance().hasSavedConfig()) {
            AlertDialog alertDialog = new AlertDialog.Builder(WelcomeActivity.this).
                    setTitle(R.string.str_tip).setMessage(R.string.LOCAL_CFG_ERROR).
                    setPositiveButton(R.string.str_ok_space, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MBYApplication.exit();
                        }
                    }).create();
            alertDialog.show();
            return;
        }
        // Guards against a second start of MainActivity, since both the handler and onResume can
        // call this method.
        if (entered) {
            return;
        } else {
            entered = true;
        }
        // entered is set even when exiting, so after back or destroy no later call will launch the
        // main screen.
        if (!exiting) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
        }
    }


    /**
     * 显示进入按钮
     */
    private void showEnterButton(int delay) {
        // The button is not clickable, so the delayed AUTO_ENTER message is what leaves this
        // screen.
        enterButton.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        enterButton.startAnimation(anim);
        long animDuration = anim.getDuration();
        Message msg = new Message();
        // Two messages are queued: one when the fade-in's duration has passed and AUTO_ENTER after
        // delay ms; WelcomeHandler clears the animation and sets animationDone on either.
        msg.what = WelcomeHandler.WELCOME_ANIMATION_DONE;
        handler.sendMessageDelayed(msg, animDuration);

        msg = new Message();
        msg.what = WelcomeHandler.AUTO_ENTER;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * 对编码进行解码
     *
     * @param url //编码后的字符串
     * @return 已解码的字符串，如果字符串为null或者解码失败则返回空字符串
     */
    private static String decodeUrl(String url) {
        if (url == null) {
            return "";
        }
        // URLDecoder turns %XX sequences into UTF-8 characters and "+" into a space, for example
        // "%7B%22key%22%3A%22a%22%7D" becomes {"key":"a"}; the result stays "" if decoding throws.
        String decodeUrl = "";
        try {
            decodeUrl = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodeUrl;
    }

    /**
     * Version names are compared part by part as whole numbers, so "1.10" ranks above "1.9". Only
     * a server version strictly greater than the installed one shows the update dialog. Dismissing
     * the dialog fetches the config with a 7000 ms delay, and otherwise the delay is 3000 ms. If
     * the package lookup fails, the installed version counts as "1.0".
     */
    private void checkVersion() {

        String currentVersion = "1.0";
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            currentVersion = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String finalCurrentVersion = currentVersion;
        new DataRequester(HttpModule.buildVersion(),
                new ApiClient.ApiCallback() {

                    @Override
                    public void onFailure(int code) {
                        NavigationHelper.startNetErrorForResult(WelcomeActivity.this);
                    }

                    @Override
                    public void onDataError(int code, String message) {
                        Toast.makeText(WelcomeActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(int code, String message, Object data) {
                        JSONObject jsonObject = (JSONObject) data;
                        // A response without versionname counts as "1.0", which never ranks above
                        // the installed version, so the launch continues to fetchConfig(3000).
                        String newVersion = jsonObject.optString("versionname", "1.0");
                        String link = jsonObject.optString("link", "");
                        // The link is stored even when no update is offered.
                        AppUtils.setUpdateUrl(link);

                        double interval;
                        try {
                            interval = SettingFragment.compareVersions(finalCurrentVersion, newVersion);
                        } catch (RuntimeException e) {
                            // A version string that compareVersions cannot parse counts as equal,
                            // which skips the dialog.
                            interval = 0;
                        }

                        if (interval < 0) {
                            updateDialog = new UpdateDialog(WelcomeActivity.this, R.style.AppDialogStyle, link, new UpdateDialog.DownloadCallback() {

                                @Override
                                public void onDownloaded() {

                                    updateDialog.installWhenPermitted();
                                }
                            });
                            updateDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Whatever the user does in the dialog, the launch resumes
                                    // here once it closes, now with the longer auto-enter delay.
                                    fetchConfig(7000);
                                }
                            });
                            updateDialog.show();

                            //检测已经有更新版本
                        } else {
                            fetchConfig(3000);
                        }
                    }
                }
        ).fetchAndLog();
    }

    private void loadCategories() {
        String url = HttpModule.buildKeyRecommend();
        new DataRequester(url, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onDataError(int code, String message) {
            }

            @Override
            public void onSuccess(int code, String message, Object data) {
                AppConfig.getInstance().parseNames((JSONArray) data);
            }
        }).fetchAndLog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            // Result code 8001 reruns the version check for every build type, including debug and
            // beta builds that skipped it in onCreate.
            case 8001:
                checkVersion();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the screen as leaving before it finishes, so a pending AUTO_ENTER cannot start
        // MainActivity afterwards.
        exiting = true;
        super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout welcomeRoot = new LinearLayout(this);

        // The two-argument getDrawable needs API 21, which the TargetApi annotation on this method
        // covers.
        Drawable bgDrawable = getResources().getDrawable(
                R.mipmap.icon_welcome_background_image, null);
        welcomeRoot.setBackground(bgDrawable);

        welcomeRoot.setOrientation(LinearLayout.VERTICAL);

        // logo图案
        ImageView logoImage = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                NumberUtils.roundToInt(UIAttr.getUIScale("270")),
                NumberUtils.roundToInt(UIAttr.getUIScale("270")));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("220"));
        logoImage.setLayoutParams(layoutParams);
        logoImage.setImageDrawable(getResources().getDrawable(
                R.drawable.welcome_logo));

        // 中间图案
        ImageView vinesText = new ImageView(this);
        layoutParams = new LinearLayout.LayoutParams(
                NumberUtils.roundToInt(UIAttr.getUIScale("436")),
                NumberUtils.roundToInt(UIAttr.getUIScale("224")));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("100"));
        vinesText.setLayoutParams(layoutParams);
        vinesText.setImageDrawable(getResources().getDrawable(
                R.drawable.welcome_center));

        // 进入按钮
        enterButton = new TextView(this);
        layoutParams = new LinearLayout.LayoutParams(
                NumberUtils.roundToInt(UIAttr.getUIScale("230")),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = NumberUtils.roundToInt(UIAttr.getUIScale("230"));
        enterButton.setLayoutParams(layoutParams);

        int paddingVal = NumberUtils
                .roundToInt(UIAttr.getUIScale("x10"));
        enterButton.setPadding(paddingVal * 2, paddingVal, paddingVal * 2,
                paddingVal);

        enterButton.setBackgroundResource(R.drawable.welcome_btn);

        enterButton.setText(getString(R.string.str_enter_app));
        enterButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                UIAttr.getUIScale("30"));
        enterButton.setTextColor(getResources().getColor(R.color.white));
        enterButton.setGravity(Gravity.CENTER);
        enterButton.setClickable(false);

        // 按钮一开始就隐藏起来
        enterButton.setVisibility(View.INVISIBLE);

        welcomeRoot.addView(logoImage);
        welcomeRoot.addView(vinesText);
        welcomeRoot.addView(enterButton);
        setContentView(welcomeRoot);

        // Created before the login check so fetchConfig's success path can post to it.
        handler = new WelcomeHandler(this);

        // Debug and beta builds start fetchConfig(3000) right after login is confirmed; other
        // builds first run checkVersion, which then calls fetchConfig.
        if (AppUtils.isDebugBuild()) {
            NavigationHelper.checkLoginAndRun(this, new NavigationHelper.AuthCallback() {
                @Override
                public void onAuthorized() {

                    fetchConfig(3000);
                }
            });

        } else if (AppUtils.isBetaBuild()) {
            NavigationHelper.checkLoginAndRun(this, new NavigationHelper.AuthCallback() {
                @Override
                public void onAuthorized() {
                    fetchConfig(3000);
                }
            });
        } else {
            NavigationHelper.checkLoginAndRun(this, new NavigationHelper.AuthCallback() {
                @Override
                public void onAuthorized() {
                    checkVersion();
                }
            });
        }

        //获取intent 中的url数据
        Intent intent = getIntent();
        String action = intent.getAction();

        // Deep links are handled after the login chain is started, so the target screens open
        // above this one while it keeps waiting; paused then holds back auto entry until the user
        // returns.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri browserUri = intent.getData();
            if (browserUri != null) {
                String host = browserUri.getHost();
                // 商品
                if (host.equals("mbyproduct.cn")) {
                    String proId = browserUri.getQueryParameter("proid");
                    String shopId = browserUri.getQueryParameter("shopid");
                    // A product link needs shopid, which is parsed as a long for the detail
                    // request, and nothing is opened without it.
                    if (shopId == null) return;
                    String refereeId = browserUri.getQueryParameter("referee_id");
                    final Dialog loadingDialog = LoadingDialog.create(this);
                    loadingDialog.show();
                    String linkurl = HttpModule.buildProductDetail(
                            proId, 0, Long.parseLong(shopId), refereeId, 0);
                    new DataRequester(linkurl, new ApiClient.SimpleApiCallback() {

                        // Every callback dismisses the loading dialog first so it never stays on
                        // screen after the request ends.
                        @Override
                        public void onAuthFailed() {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onFailure(int code) {
                            loadingDialog.dismiss();
                            NavigationHelper.startNetErrorForResult(WelcomeActivity.this);
                        }

                        @Override
                        public void onDataError(int code, String message) {
                            loadingDialog.dismiss();
                            if (AppUtils.showDialogForCode(WelcomeActivity.this, code, message)) {
                                return;
                            }
                        }

                        @Override
                        public void onSuccess(int code, String message, Object data) {
                            loadingDialog.dismiss();
                            Bundle bundle = new Bundle();
                            try {
                                bundle.putInt("STR_ENTER_PRODUCT_TYPE", 0);
                                // The raw response text is passed on and ProductActivity receives
                                // it inside the bundle under the PRODUCT_DATA extra.
                                bundle.putString("PRODUCT_INFO", data.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(WelcomeActivity.this,
                                    ProductActivity.class);
                            intent.putExtra("PRODUCT_DATA", bundle);
                            WelcomeActivity.this.startActivity(intent);
                        }
                    }).fetchAndLog();
                }

                //店铺
                else if (host.equals("mbyshop.cn")) {
                    // Shop, info and cooperation links each read one id, parse it as a long and
                    // pass it to their screen; a missing id opens nothing.
                    String shopId = browserUri.getQueryParameter("localshopid");
                    if (shopId == null) return;
                    Intent shopIntent = new Intent(this, LocalShopContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("STR_LOCAL_SHOP_ID", Long.parseLong(shopId));
                    shopIntent.putExtras(bundle);
                    startActivity(shopIntent);
                }

                //资讯
                else if (host.equals("mbyinfo.cn")) {
                    String infoId = browserUri.getQueryParameter("infoid");
                    if (infoId == null) return;
                    Intent infoIntent = new Intent(this, MbyInfoContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("STR_MBY_INFO_ID", Long.parseLong(infoId));
                    infoIntent.putExtras(bundle);
                    startActivity(infoIntent);
                }

                //合作店铺
                else if (host.equals("mbycooperation.cn")) {
                    String cooperationId = browserUri.getQueryParameter("cooperationid");
                    if (cooperationId == null) return;
                    Intent cooperationIntent = new Intent(this, MbyCooperationShopsContentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("STR_COOPERATION_ID", Long.parseLong(cooperationId));
                    cooperationIntent.putExtras(bundle);
                    startActivity(cooperationIntent);
                }

                //首页
                else if (host.equals("mbyhome.cn")) {

                } else if (host.equals("mbysearch.cn")) {

                    //advanced参数为空时不处理
                    if (browserUri.getQueryParameter("advanced") == null || browserUri.getQueryParameter("advanced").length() == 0) {

                    }

                    //普通搜索
                    else if (browserUri.getQueryParameter("advanced").equals("0")) {

                        String searchKey = "";
                        try {
                            // The query is split first and only the msg value is decoded. msg is
                            // then read as a JSON object of strings. If any step fails, searchKey
                            // stays "".
                            Map<String, String> params = parseQuery(intent.getDataString());
                            Gson gson = new Gson();
                            // The data string is used instead of Uri.getQueryParameter so the msg
                            // value is split from the raw query before any decoding.
                            Map<String, String> result = gson.fromJson(decodeUrl(params.get("msg")), new HashMap<String, String>().getClass());
                            searchKey = result.get("key");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent normalSearchIntent = new Intent(this, SearchResultActivity.class);
                        normalSearchIntent.putExtra("SEARCH_KEY", searchKey);
                        startActivity(normalSearchIntent);
                    } else {
                        // 获取传来的intent对象

                        if (getIntent().getSerializableExtra("SEARCH_DATA") != null) {
                            // A SEARCH_DATA extra on the launching intent is used when the msg
                            // parsing below fails, since the catch leaves searchData as set here.
                            searchData = (DetailSearchData) getIntent().getSerializableExtra("SEARCH_DATA");
                        }

                        // 获取数据（数据经过转码，取值（unescape）转码获取数据（decode））
                        try {
                            Map<String, String> params = parseQuery(intent.getDataString());
                            Gson gson = new Gson();
                            Map<String, String> result = gson.fromJson(decodeUrl(params.get("msg")), new HashMap<String, String>().getClass());
                            // Eight fields are read from the decoded msg map by name; keys missing
                            // from msg come through as null.
                            searchData = new DetailSearchData(result.get("definedid"), result.get("proname"), result.get("component"), result.get("colorname"),
                                    result.get("s_weight"), result.get("b_weight"), result.get("s_price"), result.get("b_price"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent detailSearchIntent = new Intent(this, SearchResultActivity.class);
                        detailSearchIntent.putExtra("SEARCH_DATA", searchData);
                        startActivity(detailSearchIntent);
                    }
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by WelcomeHandler to decide whether AUTO_ENTER enters now or waits for onResume.
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the deferred entry so enterMain runs with the screen in front.
        paused = false;
        if (enterOnResume) {
            enterMain();
        }
    }

    @Override
    protected void onDestroy() {
        // Blocks any later enterMain from starting the main screen once this activity is being
        // torn down.
        exiting = true;
        MBYApplication.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Processes the two delayed messages from showEnterButton on the thread that created it.
     */
    private static class WelcomeHandler extends Handler {

        public static final int WELCOME_ANIMATION_DONE = 0x02;

        public static final int AUTO_ENTER = 0x01;

        WeakReference<WelcomeActivity> activityRef;

        public WelcomeHandler(WelcomeActivity activity) {
            activityRef = new WeakReference<WelcomeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // 当前不能已被销毁
            if (activityRef.get() == null) {
                return;
            }
            // Both known messages fall through to clearing the button's animation; any other what
            // value returns before that step.
            switch (msg.what) {
                case WELCOME_ANIMATION_DONE:
                    break;
                case AUTO_ENTER:
                    if (activityRef.get() != null) {
                        // When paused, entry is only flagged and onResume performs it, so a
                        // link-opened screen on top is not replaced by MainActivity.
                        if (activityRef.get().paused) {
                            activityRef.get().enterOnResume = true;
                        } else {
                            activityRef.get().enterMain();
                        }
                    }
                    break;
                default:
                    return;
            }
            if (activityRef.get() != null) {
                activityRef.get().enterButton.clearAnimation();
                activityRef.get().animationDone = true;
            }
        }

    }
}
