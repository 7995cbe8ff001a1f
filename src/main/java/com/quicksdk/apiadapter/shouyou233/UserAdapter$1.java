package com.quicksdk.apiadapter.shouyou233;

import android.app.Activity;

import cn.sy233.sdk.SYAPI;
import cn.sy233.sdk.sdkcallback.ILoginCallback;

/**
 * Login callback bound to the activity that started login. That activity is reused for the success
 * report and the floating window.
 */
class UserAdapter$1 implements ILoginCallback {
    final UserAdapter userAdapter;

    @Override
    public void onLogout() {
        userAdapter.logoutSuccessed();
    }
    private final Activity activity;
    UserAdapter$1(UserAdapter userAdapter, Activity activity) {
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
        userAdapter.loginSuccessed(this.activity, uidString, "", "");
        // The floating window is shown only after login success has been reported.
        SYAPI.showFloat(this.activity);
    }
};
