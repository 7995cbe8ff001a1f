// A plain stand-in for the QuickSDK host, which no registry serves: only what the adapter calls.
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
