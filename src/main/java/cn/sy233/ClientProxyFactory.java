/*
 * Adapts DownloadClient calls to Messages for one client Messenger, using the what values below.
 * setMessenger lets the same proxy point at a new client.
 */
package cn.sy233;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.sy233.sdk.download.DownloadProgressInfo;
import cn.sy233.sdk.download.impl.DownloadInfo;
import cn.sy233.sdk.download.impl.DownloaderService;

/**
 * Builds the DownloadClient the service talks to. Every call becomes a Message to the client's
 * Messenger, carrying its Parcelable in the Bundle under a DownloaderService EXTRA_* key.
 */
public class ClientProxyFactory {
    /**
     * what of a progress Message, with a DownloadProgressInfo under EXTRA_PROGRESS_INFO.
     */
    public static final int MSG_ON_PROGRESS = 10;

    /**
     * what of an answer to sendDownloadInfo, with a DownloadInfo under EXTRA_DOWNLOAD_INFO.
     */
    public static final int MSG_ON_DOWNLOAD_INFO = 11;

    public static DownloadClient create(Messenger messenger) {
        return new Proxy(messenger);
    }

    private static class Proxy implements DownloadClient {
        /**
         * volatile, so a Messenger swapped in by setMessenger on one thread is the one send uses
         * on another.
         */
        private volatile Messenger mMessenger;

        Proxy(Messenger messenger) {
            mMessenger = messenger;
        }

        @Override
        public void onProgress(DownloadProgressInfo progress) {
            send(MSG_ON_PROGRESS, DownloaderService.EXTRA_PROGRESS_INFO, progress);
        }

        @Override
        public void onDownloadInfo(DownloadInfo info) {
            send(MSG_ON_DOWNLOAD_INFO, DownloaderService.EXTRA_DOWNLOAD_INFO, info);
        }

        @Override
        public void setMessenger(Messenger messenger) {
            mMessenger = messenger;
        }

        private void send(int what, String key, Parcelable value) {
            // Each call builds a new Message and Bundle, because a sent Message belongs to the
            // receiving side.
            Message msg = Message.obtain(null, what);
            Bundle data = new Bundle();
            data.putParcelable(key, value);
            msg.setData(data);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                // The client is gone; the message is dropped.
                Logger.debug("client message " + what + " dropped: " + e);
            }
        }
    }
}
