/*
 * Signs and sends one shop API request through the shared JsonApiClient, and handles some server
 * error codes itself before the caller sees them. A constructor stores the parameter map and
 * appends the shop suffix to the shop base URL. It then builds a random nonce, signs the sorted
 * parameters together with the nonce, shop token and method, and passes the sign and nonce to
 * addAuthHeaders. sendRequest(Context, String) sends a GET or POST with the same map and wraps the
 * caller's callback. On a 401 it refreshes the token and calls sendRequest(String, String), which
 * signs again with the new token and sends once more.
 */
package cn.bribetec.mby.common;

import android.content.Context;
import android.content.Intent;

import cn.bribetec.mby.R;
import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.dialog.TipDialog;
import cn.bribetec.mby.frames.MainActivity;
import cn.bribetec.mby.frames.fragments.HomeFragment;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.security.SecureRandom;

/**
 * 档口请求
 */
public class HttpRequestSender {
    /**
     * Starts as the shop API root and each constructor appends shopSuffix once, so every send goes
     * to root plus suffix.
     */
    private String baseUrl = AppConfig.getApiShopUrl(true);
    /**
     * The same map feeds the sign and the request body. If it is changed between construction and
     * sendRequest(Context, String), the body no longer matches the sign computed in the
     * constructor.
     */
    private Map<String, String> params;
    /**
     * The caller's callback. The wrapper in sendRequest forwards to it, while the resend path
     * hands it over directly, so error codes on a resend are not handled here a second time.
     */
    private JsonApiClient.JsonCallback callback;
    private boolean useAuth;
    /**
     * Stays false with the first constructor; only the second constructor sets it.
     */
    private boolean debugMode = false;
    private String shopSuffix;
    /**
     * API method name that goes into the sign string and into addAuthHeaders. It is separate from
     * the HTTP verb that sendRequest takes.
     */
    private String method;

    /**
     * The sign uses the map and the UserSession shop token as they are at this moment. The same
     * nonce string goes into both the sign and the addAuthHeaders call. sendRequest(Context,
     * String) does not call addAuthHeaders itself, so the first attempt relies on this call.
     */
    public HttpRequestSender(Map<String, String> params, String shopSuffix, String method, boolean useAuth, JsonApiClient.JsonCallback callback) {
        this.params = params;
        this.callback = callback;
        this.useAuth = useAuth;
        this.shopSuffix = shopSuffix;
        this.method = method;
        baseUrl += shopSuffix;
        String nonce = generateNonce(10);
        String sign = signParams(nonce);
        //给请求头添加鉴权信息
        JsonApiClient.getInstance().addAuthHeaders(this.useAuth, debugMode, UserSession.getInstance().getShopToken(true), sign, nonce, method);
    }

    /**
     * Same steps as the first constructor. debugMode is stored before addAuthHeaders reads it.
     */
    public HttpRequestSender(Map<String, String> params, String shopSuffix, String method, boolean useAuth, boolean debugMode, JsonApiClient.JsonCallback callback) {
        this.params = params;
        this.callback = callback;
        this.useAuth = useAuth;
        this.debugMode = debugMode;
        this.shopSuffix = shopSuffix;
        this.method = method;
        baseUrl += shopSuffix;
        String nonce = generateNonce(10);
        String sign = signParams(nonce);
        //给请求头添加鉴权信息
        JsonApiClient.getInstance().addAuthHeaders(this.useAuth, this.debugMode, UserSession.getInstance().getShopToken(true), sign, nonce, method);
    }

    //生成随机串
    public static String generateNonce(int length) {
        // Alphabet of 62 letters and digits, so a nonce never contains '&' or '=', which would
        // break the key=value layout of the sign string.
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        // Each position takes a uniform SecureRandom index from 0 to 61. A length of 0 or less
        // skips the loop and returns an empty string; both constructors ask for 10.
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 把map参数拼成 a=xx&b=xx这种形式
     */
    public static String buildQueryString(Map<String, String> params) {
        // Example: {b=2, a=1, Z=9} sorts to Z, a, b because String order compares char codes and
        // uppercase letters come first, giving Z=9&a=1&b=2.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);//对所有请求参数按照字段名的 ASCII 码从小到大排序（字典序）后
        // An empty map returns an empty string. Values are not URL-encoded, and a null value is
        // written as the text null by string concatenation.
        String paramStr = "";
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = params.get(key);
            // The last pair gets no trailing '&'.
            if (i == keys.size() - 1) {
                paramStr += key + "=" + value;
            } else {
                paramStr += key + "=" + value + "&";
            }
        }
        return paramStr;
    }

    //把map转换为RequestParams
    public RequestParams toRequestParams(Map<String, String> params) {
        // Copies every entry as it is; no sort is needed here, unlike for the sign string.
        RequestParams rp = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            rp.put(entry.getKey(), entry.getValue());
        }
        return rp;
    }

    /**
     * 生成签名标识
     */
    public String signParams(String nonce) {
        //第一步：将所有参数按照参数名ASCII码从小到大排序（字典序），使用URL键值对的格式（即：key1=value1&key2=value2…）拼接成字符串stringA。
        String stringA = buildQueryString(params);

        //第二步：在stringA最后拼接上noncestr=XXX、token=XXX以及method=xx得到StringB。
        String stringB = stringA + "&noncestr=" + nonce + "&token=" + UserSession.getInstance().getShopToken(true) + "&method=" + method;

        //第三步：在stringB后面连接上key=XXX得到StringC。
        String key = "key=YOUR_SIGN_KEY";
        // Worked case: params {a=1}, nonce abc, token T and method m give
        // a=1&noncestr=abc&token=T&method=m, then '&' and the fixed key pair. With an empty map
        // the string starts with &noncestr= because stringA is empty.
        String stringC = stringB + "&" + key;

        //第四步：对StringC进行MD5运算并转为大写，得到最终要发送的sign签名。
        String sign = CodecUtils.md5Hex(stringC).toUpperCase();
        // The token is read again from UserSession on each call, which is why the resend path gets
        // a fresh sign after a token refresh.
        return sign;
    }


    /**
     * Only the exact lowercase string get selects GET. Any other value, including GET, sends a
     * POST, and a null httpMethod throws before any request is made.
     */
    public void sendRequest(Context context, String httpMethod) {
        // Kept so the anonymous callbacks can resend with the same verb after a token refresh.
        final String httpMethod1 = httpMethod;
        if (httpMethod.equals("get")) {
            // Wraps the caller's callback so 401, 500 and 501 are handled here; every other data
            // error code passes straight through.
            JsonApiClient.getInstance().getJson(baseUrl, toRequestParams(params), new JsonApiClient.JsonCallback() {
                @Override
                public void onFailure(final int code) {
                    callback.onFailure(code);
                }

                @Override
                public void onDataError(final int errorCode, final String error) {
                    // On 401, ask TokenService for a new token and resend once. If the refresh
                    // fails, the caller gets the refresh's own code and message, not 401.
                    if (errorCode == 401) {
                        //token验证失败，重新请求token
                        TokenService.requestToken(context, new TokenService.TokenCallback() {
                            @Override
                            public void onSuccess() {
                                // baseUrl is passed as the url argument, which the resend only
                                // prints; the resend sends to baseUrl either way.
                                sendRequest(baseUrl, httpMethod1);
                            }

                            @Override
                            public void onFailure(int errorCode, String errMsg) {
                                callback.onDataError(errorCode, errMsg);
                            }
                        }, true);

                    } else if (errorCode == 501) {//token无效或已过期
                        // On 501, show a dialog instead of calling the caller's callback, so the
                        // caller gets no result for this request. The left listener does nothing;
                        // the right one opens MainActivity with HOME_TARGET set to HomeFragment's
                        // simple name.
                        new TipDialog(context, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("HOME_TARGET", HomeFragment.class.getSimpleName());
                                context.startActivity(intent);
                            }
                        }).setTitle(context.getString(R.string.str_assign_shopservice_tipName))
                                .setMessage(context.getString(R.string.str_token_invalid_tip))
                                .setLeftText(context.getString(R.string.str_colse_space))
                                .setRightText(context.getString(R.string.str_ok_space)).show();
                    } else if (errorCode == 500) {//当前访问端尚无对应权限
                        // On 500, both buttons open MainActivity aimed at HomeFragment, and again
                        // the caller's callback is not called.
                        new TipDialog(context, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("HOME_TARGET", HomeFragment.class.getSimpleName());
                                context.startActivity(intent);
                            }

                            @Override
                            public void onRightClick() {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("HOME_TARGET", HomeFragment.class.getSimpleName());
                                context.startActivity(intent);
                            }
                        }).setTitle(context.getString(R.string.str_assign_shopservice_tipName))
                                .setMessage(context.getString(R.string.str_no_shop_right_tip))
                                .setLeftText(context.getString(R.string.str_colse_space))
                                .setRightText(context.getString(R.string.str_ok_space)).show();
                    } else {
                        callback.onDataError(errorCode, error);
                    }
                }

                @Override
                public void onSuccess(final int status_code, final String msg, final Object object) {
                    // Success passes through unchanged, then the result is printed to stdout.
                    callback.onSuccess(status_code, msg, object);
                    System.out.println("正在请求get方法code:" + status_code + "---msg:" + msg + "--object:" + object.toString());
                }
            });
        } else {
            // The POST branch repeats the GET branch's error handling, so a change to that
            // handling has to be made in both branches.
            JsonApiClient.getInstance().postJson(baseUrl, toRequestParams(params), new JsonApiClient.JsonCallback() {
                @Override
                public void onFailure(final int code) {
                    callback.onFailure(code);
                }

                @Override
                public void onDataError(final int errorCode, final String error) {
                    if (errorCode == 401) {
                        //token验证失败，重新请求token
                        TokenService.requestToken(context, new TokenService.TokenCallback() {
                            @Override
                            public void onSuccess() {
                                // Same single resend as in the GET branch, using the stored HTTP
                                // verb.
                                sendRequest(baseUrl, httpMethod1);
                            }

                            @Override
                            public void onFailure(int errorCode, String errMsg) {
                                callback.onDataError(errorCode, errMsg);
                            }
                        }, true);

                    } else if (errorCode == 501) {//token无效或已过期
                        new TipDialog(context, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {

                            }

                            @Override
                            public void onRightClick() {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("HOME_TARGET", HomeFragment.class.getSimpleName());
                                context.startActivity(intent);
                            }
                        }).setTitle(context.getString(R.string.str_assign_shopservice_tipName))
                                .setMessage(context.getString(R.string.str_token_invalid_tip))
                                .setLeftText(context.getString(R.string.str_colse_space))
                                .setRightText(context.getString(R.string.str_ok_space)).show();
                    } else if (errorCode == 500) {//当前访问端尚无对应权限
                        new TipDialog(context, R.style.AppDialogStyle, new TipDialog.OnTipButtonListener() {
                            @Override
                            public void onLeftClick() {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("HOME_TARGET", HomeFragment.class.getSimpleName());
                                context.startActivity(intent);
                            }

                            @Override
                            public void onRightClick() {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("HOME_TARGET", HomeFragment.class.getSimpleName());
                                context.startActivity(intent);
                            }
                        }).setTitle(context.getString(R.string.str_assign_shopservice_tipName))
                                .setMessage(context.getString(R.string.str_no_shop_right_tip))
                                .setLeftText(context.getString(R.string.str_colse_space))
                                .setRightText(context.getString(R.string.str_ok_space)).show();
                    } else {
                        callback.onDataError(errorCode, error);
                    }
                }

                @Override
                public void onSuccess(final int status_code, final String msg, final Object object) {
                    callback.onSuccess(status_code, msg, object);
                    System.out.println("正在请求post方法code:" + status_code + "---msg:" + msg + "--object:" + object.toString());
                }
            });
        }
    }

    /**
     * Resend path: builds a new nonce and sign from the token now in UserSession, sets the auth
     * headers again, and sends with the caller's callback directly. A second 401 therefore reaches
     * the caller without another refresh. The url parameter is only logged.
     */
    public void sendRequest(String url, String httpMethod) {
        System.out.println("url:" + url + "--method:" + httpMethod);
        //重发时带上新token，签名与随机串按新token重新生成
        String nonce = generateNonce(10);
        JsonApiClient.getInstance().addAuthHeaders(this.useAuth, this.debugMode, UserSession.getInstance().getShopToken(true), signParams(nonce), nonce, method);
        // Same exact-match rule as above: only get sends a GET.
        if (httpMethod.equals("get")) {
            JsonApiClient.getInstance().getJson(baseUrl, toRequestParams(params), callback);
        } else {
            JsonApiClient.getInstance().postJson(baseUrl, toRequestParams(params), callback);
        }
    }
}
