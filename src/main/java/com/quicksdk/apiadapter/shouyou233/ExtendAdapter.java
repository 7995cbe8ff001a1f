/*
 * Serves as an extension adapter that supports no extended functions: isFunctionSupported answers
 * false for every id, and callFunction only logs and returns an empty string. getInstance returns
 * one shared instance held in a lazily loaded holder class.
 */
package com.quicksdk.apiadapter.shouyou233;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.apiadapter.IExtendAdapter;

public class ExtendAdapter implements IExtendAdapter {
    private String TAG = ActivityAdapter.TAG;
    
    public static ExtendAdapter getInstance() {
        return AdapterHolder.INSTANCE;
    }

    @Override
    public String callFunction(Activity activity, int functionId) {
        Log.d(TAG, "callFunction");
        return "";
    }

    @Override
    public boolean isFunctionSupported(int functionId) {
        Log.d(TAG, "isSupportedFunc");
        return false;
    }

    /**
     * Holds the single ExtendAdapter, created when getInstance first reads it.
     */
    private static class AdapterHolder {
        static final ExtendAdapter INSTANCE = new ExtendAdapter();
    }
}
