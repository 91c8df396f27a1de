/*
 * Builds the account tab: the view is inflated, the fragment subscribes to UserSession, click
 * listeners are wired, a row of order-status shortcuts is generated and the login header is filled
 * in. The header is redrawn by refreshLoginState whenever UserSession notifies observers, when a
 * result code of 101 comes back, or when data is pushed through onReceiveData. Every click goes
 * through one onClick switch, which mostly checks login through LoginManager and then starts an
 * activity. Two entries instead send a DataRequester request and open a web screen using a field
 * from the response. Observers are removed from the session in onDestroy.
 */
package cn.bribetec.mby.frames.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.LoginManager;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.controls.ItemView;
import cn.bribetec.mby.data.UserSession;
import cn.bribetec.mby.frames.AddressActivity;
import cn.bribetec.mby.frames.BlIntroduceActivity;
import cn.bribetec.mby.frames.BookingActivity;
import cn.bribetec.mby.frames.FavorActivity;
import cn.bribetec.mby.frames.MbyShopWebActivity;
import cn.bribetec.mby.frames.MemberBenefitActivity;
import cn.bribetec.mby.frames.MyWalletActivity;
import cn.bribetec.mby.frames.OrdersActivity;
import cn.bribetec.mby.frames.PersonActivity;
import cn.bribetec.mby.frames.ProfileCartActivity;
import cn.bribetec.mby.frames.SamplesActivity;
import cn.bribetec.mby.frames.SettingActivity;
import cn.bribetec.mby.frames.umbase.UMBaseFragment;

import com.quabevik.libmarsview.MarsActivity;
import com.quabevik.libmarsview.MarsConfig;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.SavePowerConfig;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.YSFOptions;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is both the click listener for every wired view and the session observer, so
 * onClick dispatches purely on view id and update only redraws the header.
 */
public class MoreFragment extends UMBaseFragment implements View.OnClickListener, Observer {
    /**
     * These three views are assigned in initViews and read by refreshLoginState, so initViews must
     * run first; onCreateView keeps that order.
     */
    private TextView loginText;
    private TextView phoneText;
    private UILinearLayout memberShopCenter;

    // 注册 用户 观察者
    private void registerUserObserver(){
        // From here on, each notifyObservers call on the session reaches update, which redraws the
        // header.
        UserSession.getInstance().addObserver(this);
    }
    private void initViews() {
        // The header's top padding is set to the status bar height so its content sits below the
        // bar; the other three sides are forced to zero.
        int statusBarHeight = ActivityHelper.getStatusBarHeight(MoreFragment.this.getActivity());
        View headRL = findChildView(R.id.rl_more_logo);
        headRL.setPadding(0, statusBarHeight, 0,0);

        loginText = (TextView)findChildView(R.id.tv_more_login);
        loginText.setOnClickListener(this);
        phoneText = (TextView)findChildView(R.id.tv_more_phone);
        phoneText.setOnClickListener(this);
        memberShopCenter = (UILinearLayout)findChildView(R.id.ll_more_member_shop_center);
        memberShopCenter.setOnClickListener(this);
        findChildView(R.id.uv_more_setting).setOnClickListener(this);

        findChildView(R.id.ll_more_orders).setOnClickListener(this);

        ItemView itemBL = (ItemView)findChildView(R.id.item_more_bl);
        // The BL entry is shown only when the session's introduce flag equals 1; any other value
        // uses GONE, so the row takes no space, though its listener is still attached below.
        itemBL.setVisibility(UserSession.getInstance().getIntroduceBl(true) == 1 ? View.VISIBLE : View.GONE);

        findChildView(R.id.item_more_bl).setOnClickListener(this);
        findChildView(R.id.item_more_favor).setOnClickListener(this);
        findChildView(R.id.item_more_samples).setOnClickListener(this);
        findChildView(R.id.item_more_addr).setOnClickListener(this);
        findChildView(R.id.item_more_service).setOnClickListener(this);
        findChildView(R.id.item_more_shopping_cart).setOnClickListener(this);
        findChildView(R.id.item_more_booking).setOnClickListener(this);
        findChildView(R.id.item_more_member_benefit).setOnClickListener(this);
        findChildView(R.id.item_more_wallet).setOnClickListener(this);

        initOrderStatusViews();
    }

    private void initOrderStatusViews(){
        LinearLayout orderStatusLayout = (LinearLayout)findChildView(R.id.ll_more_orders_status);
        // The number of status cells comes from the length of this string array, not from the size
        // of the table below.
        String[] statusArr = getResources().getStringArray(R.array.arr_order_status);

        // Each row holds the id given to the cell, the integer status stored in its tag and later
        // passed to OrdersActivity, and the icon resource.
        int order_status_map[][] = {
                {R.id.id_order_status_1,1, R.mipmap.icon_my_order_shenhe},
                {R.id.id_order_status_2,2, R.mipmap.icon_my_order_pay },
                {R.id.id_order_status_3,3, R.mipmap.icon_my_order_doing },
                {R.id.id_order_status_4,4, R.mipmap.icon_my_order_complete},
                {R.id.id_order_status_5,5, R.mipmap.icon_my_order_delete },
        };

        LayoutInflater mInflator = MoreFragment.this.getActivity().getLayoutInflater();
        // The table is indexed modulo its length. With seven strings, i = 5 and i = 6 would map to
        // rows 0 and 1, reusing id_order_status_1 with status 1 and id_order_status_2 with status
        // 2.
        for(int i = 0; i < statusArr.length; ++i){
            // Inflating against the parent gives the view LinearLayout.LayoutParams, which makes
            // the cast on the next line valid. attachToRoot is false, so the view is added
            // explicitly at the end of the loop.
            View v = mInflator.inflate(R.layout.item_order_status, orderStatusLayout, false);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
            // Equal weights split the row width evenly; five cells each get one fifth.
            lp.weight = 1;
            v.setId(order_status_map[i%order_status_map.length][0]);
            v.setTag(order_status_map[i%order_status_map.length][1]);       // 设置状态，
            v.setOnClickListener(this);

            ((ImageView)v.findViewById(R.id.iv_item_order_status)).setImageResource(order_status_map[i%order_status_map.length][2]);
            ((TextView)v.findViewById(R.id.tv_item_order_status)).setText(statusArr[i]);

            orderStatusLayout.addView(v);
        }
    }

    private void refreshLoginState(){
        // When logged out, a placeholder text is shown and the phone is hidden. Control then
        // reaches the last line, which also hides the member shop center.
        if(!UserSession.getInstance().isLoggedIn()){
            loginText.setText(R.string.str_more_no_login);
            phoneText.setVisibility(View.GONE);
        }else {
            String realName = UserSession.getInstance().getRealName(true);
            String phoneStr = UserSession.getInstance().getAccount(true);
            boolean isShopMember = UserSession.getInstance().getShopMember(true) == 1;

            loginText.setText(realName);

            phoneText.setVisibility(View.VISIBLE);
            // mutate() keeps the alpha change from affecting other views that share the same
            // background drawable state. 79 of 255 is about 31% opacity.
            phoneText.getBackground().mutate().setAlpha(79);

            phoneText.setText(phoneStr);

            if(isShopMember){
                memberShopCenter.setVisibility(View.VISIBLE);
            }else{
                memberShopCenter.setVisibility(View.GONE);
            }
            // Returning here skips the final line, so the member-center visibility chosen just
            // above is kept.
            return;
        }
        memberShopCenter.setVisibility(View.GONE);
    }
    private void openMemberShopCenter() {

        // The request target comes from HttpModule; the callbacks below handle network failure,
        // server-side errors and success separately.
        String lahmdaShopUrl = HttpModule.buildAccessKey();
        DataRequester dataRequester = new DataRequester(lahmdaShopUrl, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(MoreFragment.this.getActivity());
            }

            @Override
            public void onDataError(int code, String errMsg) {
                // showDialogForCode returns true when it has already handled the code with a
                // dialog; only otherwise is the message shown as a toast.
                if(AppUtils.showDialogForCode(MoreFragment.this.getActivity(), code, errMsg))
                    return;
                Toast.makeText(MoreFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String msg, Object result) {
                // The result is cast to JSONObject. The access key is stored in the session even
                // when empty, but the web screen opens only for a non-empty key. A missing key or
                // a wrong type lands in the catch, so nothing opens.
                if(result != null){
                    try {
                        String accessKeyStr = ((JSONObject) result).getString("access_key");
                        UserSession.getInstance().setAccessKey(accessKeyStr);
                        if(accessKeyStr.length() != 0){
                            Bundle bundle = new Bundle();
                            bundle.putString("access_key", accessKeyStr);
                            Intent intent = new Intent(MoreFragment.this.getActivity(), MbyShopWebActivity.class);
                            intent.putExtras(bundle);
                            MoreFragment.this.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        dataRequester.requestWhenOnline(getActivity());
    }

    private void openLoginUrl() {

        // On success the response's loginUrl is opened in MarsActivity.
        String loginUrlRequest = HttpModule.buildBlLoginUrlToken();
        DataRequester dataRequester = new DataRequester(loginUrlRequest, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code) {
                NavigationHelper.startNetErrorForResult(MoreFragment.this.getActivity());
            }

            @Override
            public void onDataError(int code, String errMsg) {
                // Unlike the member shop request, every data error here is shown as a toast, with
                // no dialog handling.
                Toast.makeText(MoreFragment.this.getActivity(), errMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int code, String msg, Object result) {
                if(result == null)
                    return;
                try {
                    String url = ((JSONObject) result).getString("loginUrl");
                    // User id and token must be set on the MarsConfig singleton before
                    // MarsActivity.start, so the launched screen can read them.
                    MarsConfig.getInstance().setUserId(UserSession.getInstance().getAccount(true));
                    MarsConfig.getInstance().setToken(UserSession.getInstance().getToken(true));
                    MarsActivity.start(MoreFragment.this.getActivity(), url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

        dataRequester.requestWhenOnline(getActivity());
    }

    // 第三方参数设置
    private YSFOptions createYsfOptions(){
        // Both config fields get fresh default objects; no other options are changed.
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        options.savePowerConfig = new SavePowerConfig();

        return options;
    }

    private void initCustomerService(){
        // Unicorn.init runs on every tap of the service entry, just before
        // NavigationHelper.callCustomerService opens the service screen.
        Unicorn.init(getActivity(), "YOUR_YSF_APP_KEY", createYsfOptions(), new UnicornImageLoader() {
            @Override
            public Bitmap loadImageSync(String uri, int width, int height) {
                return null;
            }

            @Override
            public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {

            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);

        // Only result code 101 triggers a header refresh; other results are left to the base
        // class.
        if(resultCode == 101){
            refreshLoginState();
        }
    }

    @Override
    public void onReceiveData(Object data) {
        super.onReceiveData(data);
        // Any pushed data redraws the header; the data object itself is not read here.
        refreshLoginState();
    }

    @Override
    public void onClick(View v) {
        // When tryAcquireClick returns false, the click is dropped before any branch runs.
        if(AppUtils.tryAcquireClick() == false)
            return;
        // intent stays null in branches that redirect to login or start a request. The final check
        // starts an activity only when a branch set one.
        Intent intent = null;
        switch (v.getId()){
            case R.id.tv_more_login:
            // The name and phone views share one action: logged-out users go to login, logged-in
            // users to PersonActivity.
            case R.id.tv_more_phone:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), PersonActivity.class);
            }
            break;
            case R.id.uv_more_setting:
                intent = new Intent(MoreFragment.this.getActivity(), SettingActivity.class);
                break;
            case R.id.id_order_status_1:
            case R.id.id_order_status_2:
            case R.id.id_order_status_3:
            case R.id.id_order_status_4:
            case R.id.id_order_status_5:
            case R.id.id_order_status_6:
            case R.id.ll_more_orders: {
                // 我的订单
                Object status = v.getTag();
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }
                intent = new Intent(MoreFragment.this.getActivity(), OrdersActivity.class);

                if(status != null){
                    intent.putExtra("BD_ORDER_STATUS", (Integer)status);
                }
                // This branch starts its activity itself and returns, bypassing the shared
                // startActivity at the end.
                startActivity(intent);

                return;
            }
            case R.id.item_more_bl:
                // When the session's IsBl flag is 1, logged-in users get the token-based login
                // URL, and logged-out users are sent to login. Any other value opens the BL
                // introduction screen with no login check.
                if(UserSession.getInstance().getIsBl(true) == 1){
                    if (LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false) {
                        LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                        break;
                    }
                    openLoginUrl();
                    break;
                }
                intent = new Intent(MoreFragment.this.getActivity(), BlIntroduceActivity.class);
                break;
            case R.id.item_more_shopping_cart:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), ProfileCartActivity.class);
            }
            break;
            case R.id.item_more_booking:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), BookingActivity.class);
            }
            break;
            case R.id.item_more_member_benefit:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), MemberBenefitActivity.class);
            }
            break;
            case R.id.item_more_wallet:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), MyWalletActivity.class);
            }
            break;
            case R.id.item_more_samples:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), SamplesActivity.class);
            }
            break;
            case R.id.item_more_favor:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), FavorActivity.class);
            }
            break;
            case R.id.item_more_addr:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                intent = new Intent(MoreFragment.this.getActivity(), AddressActivity.class);
            }
            break;
            case R.id.ll_more_member_shop_center:{
                if(LoginManager.isLoggedIn(MoreFragment.this.getActivity()) == false){
                    LoginManager.redirectToLogin(MoreFragment.this.getActivity());
                    break;
                }

                // The shop center opens only after the access-key request succeeds; see
                // openMemberShopCenter.
                openMemberShopCenter();
            }
            break;
            case R.id.item_more_service:{
                // Initialisation runs first because callCustomerService follows immediately.
                initCustomerService();
                NavigationHelper.callCustomerService(MoreFragment.this.getActivity());
            }
            break;
        }
        if(intent != null)
            startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content layout must be set before initViews, because findChildView looks up views inside
        // it.
        inflateView(R.layout.fragment_more);

        // Registering before the views exist means the observer is active from creation; initViews
        // and refreshLoginState follow in that order.
        registerUserObserver();

        initViews();
        // The initial header state is drawn once here; later changes arrive through update,
        // onFragmentResult and onReceiveData.
        refreshLoginState();

        return getRootView();
    }

    @Override
    public void onDestroy() {
        // deleteObservers on java.util.Observable removes every observer registered on the
        // session, not just this fragment.
        UserSession.getInstance().deleteObservers();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Both arguments are ignored; any notification from the session redraws the whole header.
        refreshLoginState();
    }

}
