/*
 * Gives every adapter class one shared log tag constant.
 */
package com.quicksdk.apiadapter.shouyou233;

/**
 * Holds the log tag shared by the adapter classes.
 */
public class ActivityAdapter {
    public static final String TAG = "shouyou233";
}
