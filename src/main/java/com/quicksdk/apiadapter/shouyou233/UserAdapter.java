/*
 * Bridges QuickSDK's user interface to SYAPI. Login and logout are handed to SYAPI, and the SDK's
 * answers come back through a LoginCallback that forwards them to QuickSDK's login and logout
 * notifiers. A single UserAdapter is shared through getInstance. Every report is logged, and it is
 * dropped silently when QuickSDK holds no notifier for it.
 */
package com.quicksdk.apiadapter.shouyou233;

import android.app.Activity;
import android.util.Log;

import cn.sy233.sdk.SYAPI;
import cn.sy233.sdk.sdkcallback.ILoginCallback;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IUserAdapter;

public class UserAdapter implements IUserAdapter {
    private static String TAG = ActivityAdapter.TAG;

    public static UserAdapter getInstance() {
        return AdapterHolder.INSTANCE;
    }

    @Override
    public void login(Activity activity) {
        Log.d(TAG, "login");
        // The SDK's answers (login, error, logout) come back through LoginCallback.
        SYAPI.login(activity, new LoginCallback(this, activity));
    }

    @Override
    public void logout(Activity activity) {
        Log.d(TAG, "logout");
        // The SDK drops its session; the logout is reported when LoginCallback hears onLogout.
        SYAPI.logout(activity);
    }

    /**
     * LoginCallback passes empty strings for userName and token, so only uid carries a value.
     */
    public void loginSuccessed(Activity activity, String uid, String userName, String token) {
        Log.d(TAG, "login successed, uid = " + uid);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onSuccess(uid, userName, token);
        }
    }

    public void loginFailed(String reason) {
        Log.e(TAG, "login failed:" + reason);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            // A null reason becomes empty text before the notifier sees it, and the second
            // argument is always empty.
            if (reason == null) {
                reason = "";
            }
            QuickSDK.getInstance().getLoginNotifier().onFailed(reason, "");
        }
    }

    public void logoutSuccessed() {
        Log.d(TAG, "logout successed");
        if (QuickSDK.getInstance().getLogoutNotifier() != null) {
            QuickSDK.getInstance().getLogoutNotifier().onSuccess();
        }
    }

    /**
     * Login callback bound to the activity that started login. That activity is reused for the success
     * report and the floating window.
     */
    private static class LoginCallback implements ILoginCallback {
        final UserAdapter userAdapter;

        @Override
        public void onLogout() {
            userAdapter.logoutSuccessed();
        }
        private final Activity activity;
        LoginCallback(UserAdapter userAdapter, Activity activity) {
            this.userAdapter = userAdapter;
            this.activity = activity;
        }


        @Override
        public void loginError(int code, String msg) {
            // The error code is folded into the message text, because loginFailed takes a single
            // string.
            userAdapter.loginFailed(msg + ", code = " + code);
        }

        @Override
        public void loginSuccess(String uidString) {
            // The uid string is passed on unchanged.
            userAdapter.loginSuccessed(this.activity, uidString, "", "");
            // The floating window is shown only after login success has been reported.
            SYAPI.showFloat(this.activity);
        }
    }

    /**
     * Holds the single UserAdapter, created when getInstance first reads it.
     */
    private static class AdapterHolder {
        static final UserAdapter INSTANCE = new UserAdapter();
    }
}
