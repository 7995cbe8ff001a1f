/*
 * Callbacks from the download service to its bound client: progress updates and the state of a
 * download, delivered over the messenger the client registers.
 */
package cn.sy233;

import android.os.Messenger;

import cn.sy233.sdk.download.DownloadProgressInfo;
import cn.sy233.sdk.download.impl.DownloadInfo;

/**
 * What the download service tells its client. ClientProxyFactory sends each call to the client's
 * Messenger.
 */
public interface DownloadClient {
    void onProgress(DownloadProgressInfo progress);

    void onDownloadInfo(DownloadInfo info);

    /**
     * Later calls go to this messenger.
     */
    void setMessenger(Messenger messenger);
}
