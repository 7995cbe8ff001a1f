// A plain stand-in for the QuickSDK host, which no registry serves: only what the adapter calls.
package com.quicksdk.apiadapter;

import android.app.Activity;

public interface IExtendAdapter {
    String callFunction(Activity activity, int functionId);

    boolean isFunctionSupported(int functionId);
}
