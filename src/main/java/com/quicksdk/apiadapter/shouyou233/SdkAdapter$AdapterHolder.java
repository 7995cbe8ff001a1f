package com.quicksdk.apiadapter.shouyou233;

/**
 * Holds the single SdkAdapter, created when getInstance first reads it.
 */
class SdkAdapter$AdapterHolder {
    static final SdkAdapter INSTANCE = new SdkAdapter();
}
