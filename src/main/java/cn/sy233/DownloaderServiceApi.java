/*
 * Commands a bound client can send to the download service. Downloads are named by apkId, and
 * setClientMessenger gives the service a channel for its replies.
 */
package cn.sy233;

import android.os.Messenger;

import cn.sy233.sdk.download.impl.DownloadInfo;

/**
 * The calls a bound client makes on the download service. ServiceStubFactory turns the client's
 * Messages into these calls.
 */
public interface DownloaderServiceApi {
    void startDownload(DownloadInfo info);

    void pauseDownload(String apkId);

    void resumeDownload(String apkId);

    void onNetworkChanged();

    void cancelDownload(String apkId);

    /**
     * Answers the client with the current DownloadInfo of apkId.
     */
    void sendDownloadInfo(String apkId);

    void setClientMessenger(Messenger messenger);
}
