/*
 * Wraps the Messenger built by ServiceStubFactory.create; only package classes can construct one.
 */
package cn.sy233;

import android.os.Messenger;

/**
 * Holds the Messenger that the download service returns from onBind.
 */
public class ServiceStub {
    private final Messenger mMessenger;

    ServiceStub(Messenger messenger) {
        mMessenger = messenger;
    }

    public Messenger getMessenger() {
        return mMessenger;
    }
}
