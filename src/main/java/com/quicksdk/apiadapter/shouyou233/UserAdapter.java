package com.quicksdk.apiadapter.shouyou233;

import android.app.Activity;
import android.util.Log;

import cn.sy233.sdk.SYAPI;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IUserAdapter;

public class UserAdapter implements IUserAdapter {
    private static String TAG = ActivityAdapter.TAG;

    public static UserAdapter getInstance() {
        return UserAdapter$AdapterHolder.INSTANCE;
    }

    @Override
    public void login(Activity activity) {
        Log.d(TAG, "login");
        // The SDK's answers (login, error, logout) come back through UserAdapter$1.
        SYAPI.login(activity, new UserAdapter$1(this, activity));
    }

    @Override
    public void logout(Activity activity) {
        Log.d(TAG, "logout");
        // The SDK drops its session; the logout is reported when UserAdapter$1 hears onLogout.
        SYAPI.logout(activity);
    }

    public void loginSuccessed(Activity activity, String uid, String userName, String token) {
        Log.d(TAG, "login successed, uid = " + uid);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
            QuickSDK.getInstance().getLoginNotifier().onSuccess(uid, userName, token);
        }
    }

    public void loginFailed(String reason) {
        Log.e(TAG, "login failed:" + reason);
        if (QuickSDK.getInstance().getLoginNotifier() != null) {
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

}
