package com.quicksdk.apiadapter.shouyou233;

/**
 * Holds the single UserAdapter, created when getInstance first reads it.
 */
class UserAdapter$AdapterHolder {
    static final UserAdapter INSTANCE = new UserAdapter();
}
