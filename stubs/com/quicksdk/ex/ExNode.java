// A plain stand-in for the QuickSDK host, which no registry serves: only what the adapter calls.
package com.quicksdk.ex;

/**
 * The adapter step an error was caught in.
 */
public enum ExNode {
    INIT,
    EXIT
}
