/*
 * Hosts a QQ authorization page in a web view and turns the page's report of an authorized user
 * into either a login or a binding of the QQ account to the current user. onCreateView asks
 * LoginManager2 for the page address, which arrives at loadAuthPage, and exposes JsBridge to the
 * page as "jsInterface". When the page calls onQQLogin, a type-3 LoginModel goes to login or
 * bindThirdAccount, and the reply reaches the matching annotated method, each of which closes the
 * dialog.
 */
package cn.sy233;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.LoginModel;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * QQ授权弹框
 * 内嵌WEBVIEW
 */
public class QQAuthDialog extends BaseDialogFragment {
    private static String titleKey = "title";
    private static String urlKey = "url";

    protected WebView webView;

    /**
     * 登录回调
     */
    private LoginManager2.LoginCallback loginCallback;

    /**
     * 是否自动模式
     */
    private boolean autoLogin;

    /**
     * 是否是绑定模式
     */
    private boolean bindMode;

    /**
     * 系统重建弹框时使用, 模式取自参数
     */
    public QQAuthDialog() {
    }

    /**
     * Only bindMode is also written to the arguments bundle; the callback and autoLogin live only
     * in fields, so a dialog rebuilt with the no-arg constructor has no callback.
     */
    public QQAuthDialog(LoginManager2.LoginCallback callback, boolean autoLogin, boolean bindMode) {
        this.loginCallback = callback;
        this.autoLogin = autoLogin;
        this.bindMode = bindMode;
    }

    public static QQAuthDialog newInstance(LoginManager2.LoginCallback callback, boolean autoLogin, boolean bindMode) {
        QQAuthDialog webDialog = new QQAuthDialog(callback, autoLogin, bindMode);
        Bundle args = new Bundle();
        args.putBoolean("bindMode", bindMode);
        webDialog.setArguments(args);
        return webDialog;
    }


    class JsBridge {
        @JavascriptInterface
        public void onQQLogin(String openId, String nickname, String avatar) {
            LoginModel loginModel = new LoginModel();
            loginModel.loginType = 3;
            loginModel.openId = openId;
            loginModel.nickname = nickname;
            loginModel.usericon = avatar;
            showLoading("");
            // Binding sends code 31 with the QQ nickname and openId and whether the current user
            // is a guest; the reply goes to bindSuccess or bindError.
            if (bindMode) {
                // 绑定模式
                LoginManager2.getInstance(activity).bindThirdAccount(getDialogTag(),
                        loginModel,
                        31,
                        nickname,
                        openId,
                        getUserInfo().isGuest(), null, null, "bindSuccess", "bindError");
                showLoading("");
            } else {
                // 登录模式
                LoginManager2.getInstance(activity).login(getDialogTag(),
                        loginModel, "loginSuccess", "loginError");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebContainerView contentView = new WebContainerView(inflater.getContext());
        initContentView(contentView);
        String url = getArguments().getString(urlKey);
        String title = getArguments().getString(titleKey);
        // Re-read from the arguments so the mode survives recreation, replacing the value the
        // constructor set.
        bindMode = getArguments().getBoolean("bindMode");
        if (bindMode) {
            setTitle("");
        } else {
            setTitle("");
        }
        webView = (WebView) findViewByResId(R.id.wv_container);
        // 请求QQ授权地址
        LoginManager2.getInstance(activity).requestQQAuthUrl(getDialogTag(),
                bindMode ? 1 : 0, "onSuccess", "onError");
        // The bridge is attached before the page loads, since the page is only loaded once the
        // address reaches loadAuthPage.
        webView.addJavascriptInterface(new JsBridge(), "jsInterface");
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the web view's own pause and resume in step with the fragment's lifecycle.
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the web view once the fragment's view is gone.
        webView.destroy();
    }

    // QQ授权地址加载成功回调
    @CallbackMethad(id = "onSuccess")
    private void loadAuthPage(String url) {
        webView.loadUrl(url);
    }

    // QQ授权地址加载错误回调
    @CallbackMethad(id = "onError")
    private void onAuthError(int errorCode, String msg) {
        showToast(msg);
        dismiss();
    }

    @Override
    public String getDialogTag() {
        return "QQAuthDialog";
    }

    @Override
    public void onBeforeDismiss() {
        // Reports code -2 to the callback when the dialog is about to close.
        if (loginCallback != null) {
            loginCallback.onLoginFailed(-2, "");
        }
    }

    // 登录成功回调
    @CallbackMethad(id = "loginSuccess")
    private void onLoginSuccess(Object... params) {
        hideLoading();
        if (loginCallback != null) {
            loginCallback.onLoginSuccess(getUserInfo());
        }
        dismiss();
    }

    // 登录失败回调
    @CallbackMethad(id = "loginError")
    private void onLoginError(int errorCode, String msg) {
        // The error code and message are forwarded before the dialog closes and the message is
        // shown.
        hideLoading();
        if (loginCallback != null) {
            loginCallback.onLoginFailed(errorCode, msg);
        }
        dismiss();
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    // QQ绑定成功
    @CallbackMethad(id = "bindSuccess")
    private void onBindSuccess(LoginModel loginModel) {
        hideLoading();
        showToast("");
        // Copies the QQ openId and nickname onto the stored user and saves it, so the callback
        // receives the updated user.
        UserInfo userInfo = getUserInfo();
        userInfo.openIdQQ = loginModel.openId;
        userInfo.nicknameQQ = loginModel.nickname;
        saveUserInfo(userInfo);
        if (loginCallback != null) {
            loginCallback.onLoginSuccess(getUserInfo());
        }
        dismiss();
    }

    // QQ绑定失败
    @CallbackMethad(id = "bindError")
    private void onBindError(Object... params) {
        hideLoading();
        dismiss();
        // Requires params to hold at least two entries; the second is shown as the toast text.
        Toast.makeText(activity, params[1].toString(), Toast.LENGTH_SHORT).show();
    }
}
