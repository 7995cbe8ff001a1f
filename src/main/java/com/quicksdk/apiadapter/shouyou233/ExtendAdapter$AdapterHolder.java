package com.quicksdk.apiadapter.shouyou233;

/**
 * Holds the single ExtendAdapter, created when getInstance first reads it.
 */
class ExtendAdapter$AdapterHolder {
    static final ExtendAdapter INSTANCE = new ExtendAdapter();
}
