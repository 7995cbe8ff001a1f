/*
 * Links the game's callbacks to the account flow in LoginManager2. login installs a forwarding
 * callback on LoginManager2 and opens its login dialog, and the game's ILoginCallback then gets
 * the user's outUserId or an error. The game's login and pay callbacks are kept here across calls,
 * and logout and pay results reach them only when they are set.
 */
package cn.sy233;

import android.app.Activity;

import cn.sy233.sdk.sdkcallback.ILoginCallback;
import cn.sy233.sdk.sdkcallback.IPayCallback;
import cn.sy233.sdk.usercenter.model.UserInfo;

/**
 * 面向游戏的会话: 登录结果、登出和支付结果交给游戏的回调。
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private ILoginCallback loginCallback;
    private IPayCallback payCallback;

    /**
     * 登录弹框的结果转给游戏
     */
    private final LoginManager2.LoginCallback sessionCallback = new LoginManager2.LoginCallback() {
        @Override
        public void onLoginSuccess(UserInfo userInfo) {
            if (loginCallback != null) {
                // The game receives only outUserId, not the whole UserInfo.
                loginCallback.loginSuccess(userInfo.outUserId);
            }
        }

        @Override
        public void onLoginFailed(int code, String msg) {
            if (loginCallback != null) {
                loginCallback.loginError(code, msg);
            }
        }
    };

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * callback 为 null 时沿用当前的回调(切换账号)
     */
    public void login(Activity activity, ILoginCallback callback) {
        if (callback != null) {
            loginCallback = callback;
        }
        LoginManager2 manager = LoginManager2.getInstance(activity);
        // This is set on every login so the dialogs opened by showLogin report back here,
        // replacing any callback installed before.
        manager.loginCallback = sessionCallback;
        manager.showLogin(activity, true);
    }

    /**
     * 已缓存的用户直接返回, 否则按 token 向服务器读取
     */
    public void fetch(Activity activity, LoginManager2.LoginCallback callback) {
        LoginManager2 manager = LoginManager2.getInstance(activity);
        // When no user is cached, fetchUser asks the server with the current token, and the
        // callback runs later on the main thread.
        UserInfo userInfo = manager.getUserInfo();
        if (userInfo != null) {
            callback.onLoginSuccess(userInfo);
        } else {
            manager.fetchUser(callback);
        }
    }

    /**
     * 注销登录, 通知游戏
     */
    public void cancel() {
        // getInstance(null) reuses the context kept from an earlier call.
        LoginManager2.getInstance(null).logout();
        if (loginCallback != null) {
            loginCallback.onLogout();
        }
    }

    public void setPayCallback(IPayCallback callback) {
        payCallback = callback;
    }

    /**
     * Does nothing when no pay callback has been set.
     */
    public void notifyResult(int code, String msg) {
        if (payCallback != null) {
            payCallback.payResult(code, msg);
        }
    }
}
