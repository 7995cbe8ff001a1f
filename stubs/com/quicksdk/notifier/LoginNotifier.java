// A plain stand-in for the QuickSDK host, which no registry serves: only what the adapter calls.
package com.quicksdk.notifier;

public interface LoginNotifier {
    void onSuccess(String uid, String userName, String token);

    void onFailed(String message, String trace);
}
