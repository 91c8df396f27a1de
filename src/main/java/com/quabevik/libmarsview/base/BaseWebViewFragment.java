package com.quabevik.libmarsview.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quabevik.libmarsview.MarsConfig;
import com.quabevik.libmarsview.MarsView;
import com.quabevik.libmarsview.callback.UrlCallback;
import com.quabevik.libmarsview.callback.UrlHandler;
import com.quabevik.libmarsview.interceptor.AddressBookInterceptor;
import com.quabevik.libmarsview.interceptor.AlipayInterceptor;
import com.quabevik.libmarsview.interceptor.EmergencyContactHandler;
import com.quabevik.libmarsview.interceptor.EnvironmentInterceptor;
import com.quabevik.libmarsview.interceptor.LocationUrlHandler;
import com.quabevik.libmarsview.interceptor.LoginUrlHandler;
import com.quabevik.libmarsview.interceptor.NavigationUrlHandler;
import com.quabevik.libmarsview.interceptor.SdkInfoUrlHandler;
import com.quabevik.libmarsview.utils.FileChooser;
import com.quabevik.libmarsview.utils.PermissionCallback;
import com.quabevik.libmarsview.utils.PermissionHelper;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment counterpart of BaseMarsActivity: a MarsView with the same built-in interceptors
 * that loads the "url" argument through buildUrl. Permission and activity results reach it when
 * the host activity passes them on.
 */
public abstract class BaseWebViewFragment extends Fragment implements PermissionCallback {
    private MarsView marsView;
    private EmergencyContactHandler emergencyContactHandler;
    private AddressBookInterceptor addressBookInterceptor;
    private FileChooser fileChooser;

    public abstract String buildUrl(String url, String userId, String token, String deviceId, String serverUrl);

    public abstract List<UrlHandler> createInterceptors();

    public abstract void onWebViewReady(WebView webView);

    public abstract void onProgressChanged(WebView webView, int newProgress);

    public abstract void onUrlChanged(String url);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        marsView = new MarsView(getActivity());
        if (MarsConfig.getInstance().isDebugModel()) {
            marsView.setDebugModel(true);
        }
        fileChooser = new FileChooser(getActivity());
        marsView.setFileChooser(fileChooser);
        List<UrlHandler> modules = new ArrayList<>();
        modules.add(addressBookInterceptor = new AddressBookInterceptor());
        modules.add(emergencyContactHandler = new EmergencyContactHandler(getActivity()));
        modules.add(new LoginUrlHandler());
        modules.add(new NavigationUrlHandler());
        modules.add(new SdkInfoUrlHandler());
        modules.add(new LocationUrlHandler());
        modules.add(new EnvironmentInterceptor());
        modules.add(new AlipayInterceptor());
        List<UrlHandler> extra = createInterceptors();
        if (extra != null) {
            modules.addAll(extra);
        }
        for (UrlHandler handler : modules) {
            marsView.addWebListener(handler);
        }
        marsView.setUrlCallback(new UrlCallback() {
            @Override
            public void onPageFinished(WebView webView) {
                onUrlChanged(webView.getUrl());
                onWebViewReady(webView);
            }

            @Override
            public void onPageProgress(WebView webView, int newProgress) {
                onProgressChanged(webView, newProgress);
            }

            @Override
            public void onPageTitle(String webViewTitle) {
            }
        });
        MarsConfig config = MarsConfig.getInstance();
        String url = getArguments() == null ? null : getArguments().getString("url");
        marsView.loadUrl(buildUrl(url, config.getUserId(), config.getToken(), config.getDeviceId(), config.getServerUrl()));
        return marsView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.getInstance().onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults, this);
    }

    @Override
    public void onGranted(int requestCode) {
        if (requestCode == 48048 || requestCode == 48049) {
            emergencyContactHandler.onPermissionGranted(requestCode);
        } else if (requestCode == 48050 || requestCode == 48051) {
            addressBookInterceptor.onPermissionResult(requestCode);
        } else if (requestCode >= 48054 && requestCode <= 48057) {
            fileChooser.onPermissionGranted(requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fileChooser.onActivityResult(requestCode, resultCode, data);
        emergencyContactHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        marsView.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        marsView.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        marsView.release();
    }
}
