/*
 * Connects QuickSDK's init and exit steps to the channel SDK and reports each outcome to
 * QuickSDK's notifiers. init passes the Activity and the app_key and channel_id config values to
 * SYAPI.init; exit reports success and then ends the process. A caught exception is reported to
 * ExCollector under the matching node and then to the notifier's onFailed. Each notifier call is
 * skipped when no notifier is registered. getInstance returns one shared instance held in a lazily
 * loaded holder.
 */
package com.quicksdk.apiadapter.shouyou233;

import android.app.Activity;
import android.util.Log;

import cn.sy233.sdk.SYAPI;

import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.ISdkAdapter;
import com.quicksdk.ex.ExCollector;
import com.quicksdk.ex.ExNode;
import com.quicksdk.utility.AppConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SdkAdapter implements ISdkAdapter {
    private static String TAG = ActivityAdapter.TAG;
    private boolean showExitDialog = false;

    public static SdkAdapter getInstance() {
        return AdapterHolder.INSTANCE;
    }

    /**
     * Writes the full stack trace into a string so that it reaches logcat as one error entry
     * between begin and end markers.
     */
    public static void printThrowableInfo(Throwable t) {
        Log.e(TAG, "====printThrowableInfo begin====");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        Log.e(TAG, sw.toString());
        Log.e(TAG, "====printThrowableInfo end====");
    }

    @Override
    public void checkUpdate(Activity activity) {
    }

    @Override
    public void exit(Activity activity) {
        Log.d(TAG, "exit");
        try {
            // Success is reported first because System.exit(0) ends the process and no code after
            // it runs.
            exitSuccessed();
            System.exit(0);
        } catch (Exception e) {
            ExCollector.reportError(e, ExNode.EXIT);
            exitFailed(e);
        }
    }

    /**
     * A null reason becomes an empty string; the second onFailed argument is always empty here.
     */
    public void exitFailed(String reason) {
        Log.e(TAG, "exit failed :" + reason);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            if (reason == null) {
                reason = "";
            }
            QuickSDK.getInstance().getExitNotifier().onFailed(reason, "");
        }
    }

    public void exitFailed(Throwable e) {
        Log.e(TAG, "exit failed");
        printThrowableInfo(e);
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onFailed(e.getMessage(), "");
        }
    }

    public void exitSuccessed() {
        Log.d(TAG, "exit successed");
        if (QuickSDK.getInstance().getExitNotifier() != null) {
            QuickSDK.getInstance().getExitNotifier().onSuccess();
        }
    }

    @Override
    public String getChannelSdkVersion() {
        return "2.2.0";
    }

    @Override
    public String getSdkSubVersion() {
        return "7";
    }

    @Override
    public void init(Activity activity) {
        Log.d(TAG, "init");
        try {
            // Config values are read on each call; initSuccessed runs only when SYAPI.init returns
            // without throwing.
            SYAPI.init(activity, AppConfig.getInstance().getConfigValue("app_key"), AppConfig.getInstance().getConfigValue("channel_id"));
            initSuccessed();
        } catch (Exception e) {
            // Only Exception subclasses are caught; an Error goes up to the caller and is not
            // reported.
            ExCollector.reportError(e, ExNode.INIT);
            initFailed(e);
        }
    }

    public void initFailed(String reason) {
        Log.e(TAG, "init failed:" + reason);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            if (reason == null) {
                reason = "";
            }
            QuickSDK.getInstance().getInitNotifier().onFailed(reason, "");
        }
    }

    public void initFailed(Throwable e) {
        Log.e(TAG, "init failed");
        printThrowableInfo(e);
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier().onFailed(e.getMessage(), "");
        }
    }

    public void initSuccessed() {
        Log.d(TAG, "init successed");
        if (QuickSDK.getInstance().getInitNotifier() != null) {
            QuickSDK.getInstance().getInitNotifier().onSuccess();
        }
    }

    @Override
    public boolean isShowExitDialog() {
        // No code in this class assigns showExitDialog, so this returns false.
        return showExitDialog;
    }

    /**
     * Holds the single SdkAdapter, created when getInstance first reads it.
     */
    private static class AdapterHolder {
        static final SdkAdapter INSTANCE = new SdkAdapter();
    }
}
