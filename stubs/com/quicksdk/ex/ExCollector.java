// A plain stand-in for the QuickSDK host, which no registry serves: only what the adapter calls.
package com.quicksdk.ex;

import android.util.Log;

/**
 * Collects errors the adapter caught; this stand-in writes them to the log under the tag "ExCollector".
 */
public class ExCollector {
    public static void reportError(Throwable t, ExNode node) {
        Log.e("ExCollector", node + ": " + t);
    }
}
