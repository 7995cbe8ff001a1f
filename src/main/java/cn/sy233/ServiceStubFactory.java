/*
 * Wraps a DownloaderServiceApi in a Messenger. Its Handler reads each incoming Message's what code
 * and forwards the Bundle values to the matching api method, one message at a time and in arrival
 * order. Each code reads only the extra that belongs to it.
 */
package cn.sy233;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import cn.sy233.sdk.download.impl.DownloadInfo;
import cn.sy233.sdk.download.impl.DownloaderService;

/**
 * Builds the service side of the bound connection. A client sends Messages with one of the MSG_*
 * codes; their Bundle carries a DownloadInfo under EXTRA_DOWNLOAD_INFO (start), an apkId under
 * EXTRA_APK_ID (pause, resume, cancel, info) or a Messenger under EXTRA_MESSENGER (set messenger).
 * The calls run on the main thread.
 */
public class ServiceStubFactory {
    public static final int MSG_START = 1;

    public static final int MSG_PAUSE = 2;

    public static final int MSG_RESUME = 3;

    public static final int MSG_CANCEL = 4;

    public static final int MSG_REQUEST_INFO = 5;

    public static final int MSG_SET_MESSENGER = 6;

    public static ServiceStub create(final DownloaderServiceApi api) {
        // The main looper is used because the service builds this in a field initializer.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                // The class loader is set before any read. Without it, the Bundle cannot rebuild
                // the DownloadInfo parcelable.
                data.setClassLoader(DownloadInfo.class.getClassLoader());
                // Read for every code. For start and set-messenger it is simply null and unused.
                String apkId = data.getString(DownloaderService.EXTRA_APK_ID);
                switch (msg.what) {
                    case MSG_START:
                        // getParcelable returns null when the extra is absent, and that null is
                        // passed on unchanged.
                        api.startDownload((DownloadInfo) data.getParcelable(DownloaderService.EXTRA_DOWNLOAD_INFO));
                        break;
                    case MSG_PAUSE:
                        api.pauseDownload(apkId);
                        break;
                    case MSG_RESUME:
                        api.resumeDownload(apkId);
                        break;
                    case MSG_CANCEL:
                        api.cancelDownload(apkId);
                        break;
                    case MSG_REQUEST_INFO:
                        api.sendDownloadInfo(apkId);
                        break;
                    case MSG_SET_MESSENGER:
                        api.setClientMessenger((Messenger) data.getParcelable(DownloaderService.EXTRA_MESSENGER));
                        break;
                    default:
                        // Unknown codes go to Handler's default handleMessage, which does nothing
                        // with them.
                        super.handleMessage(msg);
                }
            }
        };
        // Each call builds a new Handler and Messenger, so two calls give two independent channels
        // to the same api.
        return new ServiceStub(new Messenger(handler));
    }
}
