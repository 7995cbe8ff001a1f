/*
 * Runs DownloaderService under Robolectric against a throwaway HTTP server on the loopback address
 * and prints what the service reports to its client. The client side is a Messenger on the main
 * looper whose handler records the latest progress per apk id and prints any other message as
 * download info. The service side is reached through a Messenger that wraps the binder onBind
 * returns. Both downloads are started, the test waits until both report STATE_COMPLETE, and then
 * it requests info for each and prints the saved file size.
 */
package cn.sy233.example;

import static cn.sy233.sdk.download.impl.DownloaderService.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.*;

import cn.sy233.ClientProxyFactory;
import cn.sy233.DownloadHelpers;
import cn.sy233.ServiceStubFactory;
import cn.sy233.TestSupport;
import cn.sy233.sdk.download.DownloadProgressInfo;
import cn.sy233.sdk.download.impl.DownloadInfo;
import cn.sy233.sdk.download.impl.DownloaderService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A client binds DownloaderService with its own Messenger, starts two downloads from a local
 * server and prints the progress and final state the service sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress() reads back later to build
        // each download URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path picks the body size: /game1.apk contains a 1 and gets 30000 zero
            // bytes, while /game2.apk has no 1 and gets 60000.
            byte[] body = new byte[ex.getRequestURI().getPath().contains("1") ? 30000 : 60000];
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Robolectric's network has no type name, which the service reads.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

        // Keyed by apkId, so each entry holds only the latest progress for that download.
        Map<String, DownloadProgressInfo> last = new HashMap<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                if (m.what == ClientProxyFactory.MSG_ON_PROGRESS) {
                    DownloadProgressInfo p = m.getData().getParcelable(EXTRA_PROGRESS_INFO);
                    last.put(p.apkId, p);
                    System.out.println("progress " + p.apkId + ": " + p.mCurrentBytes + "/" + p.mTotalBytes + " state " + p.mState);
                } else {
                    System.out.println("info " + m.getData().getParcelable(EXTRA_DOWNLOAD_INFO));
                }
            }
        });
        // The client's Messenger rides in the intent, and the same intent is given to both
        // buildService and onBind.
        Intent intent = new Intent().putExtra(EXTRA_MESSENGER, client);
        DownloaderService service = Robolectric.buildService(DownloaderService.class, intent).create().get();
        Messenger to = new Messenger(service.onBind(intent));

        String[] ids = {"game1", "game2"};
        for (String id : ids) {
            DownloadInfo info = new DownloadInfo(id, id + ".apk", "pkg." + id, "md5-" + id);
            info.mUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + ".apk";
            Message m = Message.obtain(null, ServiceStubFactory.MSG_START);
            m.getData().putParcelable(EXTRA_DOWNLOAD_INFO, info);
            to.send(m);
        }
        // Waits until both entries in last have STATE_COMPLETE; a download that never completes
        // keeps this condition false.
        TestSupport.await(() -> last.values().stream().filter(p -> p.mState == STATE_COMPLETE).count() == 2);
        for (String id : ids) {
            Message m = Message.obtain(null, ServiceStubFactory.MSG_REQUEST_INFO);
            m.getData().putString(EXTRA_APK_ID, id);
            to.send(m);
            // Prints the size found on disk; the server sent 30000 bytes for game1 and 60000 for
            // game2.
            File file = new File(DownloadHelpers.getSaveFilePath(service, id + ".apk"));
            System.out.println("saved " + file.getName() + ": " + file.length() + " bytes");
        }
        TestSupport.idle();
        server.stop(0);
    }
}
