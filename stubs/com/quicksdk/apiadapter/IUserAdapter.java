// A plain stand-in for the QuickSDK host, which no registry serves: only what the adapter calls.
package com.quicksdk.apiadapter;

import android.app.Activity;

public interface IUserAdapter {
    void login(Activity activity);

    void logout(Activity activity);
}
