/*
 * Runs onHandleIntent for each started intent on one HandlerThread, created on first use. Intents
 * are therefore handled in arrival order, never in parallel and never on the main thread. After
 * each intent, shouldStopService decides whether to stopSelf with that intent's startId, and
 * onDestroy ends the worker looper.
 */
package cn.sy233.sdk.download.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * A Service that handles started intents one at a time on a worker thread named after the
 * service, and stops itself after an intent when shouldStopService() says so. Subclasses that
 * override onStartCommand handle their intents themselves.
 */
public abstract class CustomIntentService extends Service {
    private final String mName;

    private Handler mHandler;

    public CustomIntentService(String name) {
        mName = name;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The worker thread is made on the first started intent.
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
                if (shouldStopService()) {
                    // stopSelf(startId) stops only if no newer start has arrived, so an intent
                    // still queued keeps the service running.
                    stopSelf(startId);
                }
            }
        });
        // Not sticky: a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // quit discards intents still queued and lets the worker thread end.
            mHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    protected abstract void onHandleIntent(Intent intent);

    protected abstract boolean shouldStopService();
}
