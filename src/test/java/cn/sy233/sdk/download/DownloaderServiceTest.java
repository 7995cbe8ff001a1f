/*
 * Robolectric tests of DownloaderService, driven only through its bound Messenger as a client
 * would drive it. Start, pause, resume, cancel and info requests go in as messages. Progress and
 * info answers come back through a main-looper Handler into progress and answer. A local
 * HttpServer serves DATA at /f in 1000-byte chunks about 2 ms apart, so a download lasts long
 * enough to pause or cancel midway. Results are checked in the saved file, the temp file and the
 * DbProvider row.
 */
package cn.sy233.sdk.download;

import static cn.sy233.ServiceStubFactory.*;
import static cn.sy233.TestSupport.await;
import static cn.sy233.sdk.download.impl.DownloaderService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.*;

import cn.sy233.ClientProxyFactory;
import cn.sy233.DbProvider;
import cn.sy233.DownloadHelpers;
import cn.sy233.TestSupport;
import cn.sy233.sdk.download.impl.DownloadInfo;
import cn.sy233.sdk.download.impl.DownloaderService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Drives DownloaderService through its bound Messenger; "/f" serves DATA slowly, with Range; "/slow" answers late. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
    /**
     * Filled from Random(1), so the content is the same in every run.
     */
    static final byte[] DATA = new byte[200_000];
    static HttpServer server;
    /**
     * Volatile because server pool threads write these and the test thread reads them.
     */
    static volatile String range, path;
    final List<DownloadProgressInfo> progress = new ArrayList<>();
    DownloadInfo answer;
    DownloaderService service;
    Messenger to;

    @BeforeClass
    public static void serve() throws Exception {
        new Random(1).nextBytes(DATA);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets requests run side by side instead of each waiting on the dispatcher
        // thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String r = ex.getRequestHeaders().getFirst("Range");
            range = r;
            path = ex.getRequestURI().getPath();
            // Every non-digit is stripped, so "bytes=1234-" gives 1234. The response is then 206
            // with 200 000 − 1234 = 198 766 bytes.
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            if (path.equals("/slow")) {
                // /slow waits 500 ms before sending any header, then falls through and serves DATA
                // like /f.
                LockSupport.parkNanos(500_000_000);
            } else if (!path.equals("/f")) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(r == null ? 200 : 206, DATA.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = from; i < DATA.length; i += 1000) {
                    out.write(DATA, i, Math.min(1000, DATA.length - i));
                    out.flush();
                    LockSupport.parkNanos(2_000_000);
                }
            }
        });
        server.start();
    }

    @Before
    public void bind() {
        // Robolectric's default network has no type name; the service reads it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // The reply Messenger travels in the intent under EXTRA_MESSENGER. Its handler puts
        // MSG_ON_PROGRESS into progress and every other message into answer.
        Intent intent = new Intent().putExtra(EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                if (m.what == ClientProxyFactory.MSG_ON_PROGRESS) {
                    progress.add(m.getData().getParcelable(EXTRA_PROGRESS_INFO));
                } else {
                    answer = m.getData().getParcelable(EXTRA_DOWNLOAD_INFO);
                }
            }
        }));
        service = Robolectric.buildService(DownloaderService.class, intent).create().get();
        to = new Messenger(service.onBind(intent));
    }

    /**
     * A DownloadInfo goes in as EXTRA_DOWNLOAD_INFO. Any other value is cast to String as
     * EXTRA_APK_ID, so it must be one of the two.
     */
    void send(int what, Object value) throws Exception {
        Message m = Message.obtain(null, what);
        if (value instanceof DownloadInfo) {
            m.getData().putParcelable(EXTRA_DOWNLOAD_INFO, (DownloadInfo) value);
        } else {
            m.getData().putString(EXTRA_APK_ID, (String) value);
        }
        to.send(m);
    }

    DownloadInfo start(String id, String path) throws Exception {
        // The file name is id + ".apk", which file() and getTempFilePath use to find the results.
        DownloadInfo info = new DownloadInfo(id, id + ".apk", "pkg", "md5" + id);
        info.mUri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        send(MSG_START, info);
        return info;
    }

    DownloadProgressInfo last() {
        return progress.isEmpty() ? null : progress.get(progress.size() - 1);
    }

    /**
     * Only the newest progress message counts. A state reported earlier and then superseded does
     * not satisfy the wait.
     */
    void awaitState(String id, int state) throws Exception {
        await(() -> last() != null && last().apkId.equals(id) && last().mState == state);
    }

    DownloadInfo ask(String id) throws Exception {
        // Cleared first so an earlier answer cannot end the wait.
        answer = null;
        send(MSG_REQUEST_INFO, id);
        await(() -> answer != null);
        return answer;
    }

    File file(String name) {
        return new File(DownloadHelpers.getSaveFilePath(service, name));
    }

    DownloadInfo row(String id) throws Exception {
        return DbProvider.get(service).findById(DownloadInfo.class, id);
    }

    @Test
    public void startDownloadsIntoSaveDirectory() throws Exception {
        start("a", "/f");
        awaitState("a", STATE_COMPLETE);
        // The first progress message must report STATE_RUNNING. At completion the file equals
        // DATA, the temp file is gone and the row records all 200 000 bytes.
        assertEquals(STATE_RUNNING, progress.get(0).mState);
        assertArrayEquals(DATA, Files.readAllBytes(file("a.apk").toPath()));
        assertFalse(new File(service.getTempFilePath("a.apk")).exists());
        assertEquals(DATA.length, row("a").mCurrentBytes);
        service.onDestroy();
        // onDestroy must shut down the service's own executor, read here by reflection.
        assertTrue(((ThreadPoolExecutor) ReflectionHelpers.getField(service, "mExecutor")).isShutdown());
    }

    @Test
    public void pauseKeepsBytesAndResumeSendsRange() throws Exception {
        start("b", "/f");
        // Waiting for some bytes makes the pause land mid-transfer.
        await(() -> last() != null && last().mCurrentBytes > 0);
        send(MSG_PAUSE, "b");
        awaitState("b", STATE_PAUSED);
        long kept = row("b").mCurrentBytes;
        // kept lies strictly between 0 and 200 000. Resuming must then request "bytes=kept-", and
        // the joined file must still equal DATA.
        assertTrue(kept > 0 && kept < DATA.length);
        send(MSG_RESUME, "b");
        awaitState("b", STATE_COMPLETE);
        assertEquals("bytes=" + kept + "-", range);
        assertArrayEquals(DATA, Files.readAllBytes(file("b.apk").toPath()));
    }

    @Test
    public void cancelRemovesRowAndFiles() throws Exception {
        start("c", "/f");
        await(() -> last() != null && last().mCurrentBytes > 0);
        // A cancel is reported as STATE_PAUSED. After it the row, the saved file and the temp file
        // must all be gone.
        send(MSG_CANCEL, "c");
        awaitState("c", STATE_PAUSED);
        assertNull(row("c"));
        assertFalse(file("c.apk").exists());
        assertFalse(new File(service.getTempFilePath("c.apk")).exists());
        // Cancelled while connecting: no empty ".tmp" is left behind.
        start("s", "/slow");
        // path becomes "/slow" once the request reaches the server, which then holds it for 500
        // ms, so the cancel arrives while the download is still connecting.
        await(() -> "/slow".equals(path));
        send(MSG_CANCEL, "s");
        awaitState("s", STATE_PAUSED);
        assertFalse(new File(service.getTempFilePath("s.apk")).exists());
    }

    @Test
    public void askAnswersInfoWithNotFoundKeptAndNetworkPause() throws Exception {
        // An id with no download gets no answer, and the service goes on serving.
        send(MSG_REQUEST_INFO, "none");
        TestSupport.idle();
        DownloadInfo made = new DownloadInfo("d", "d.apk", "pkg", "md5d");
        // Two infos built from the same values are equal; null and a String are not.
        assertTrue(made.equals(new DownloadInfo("d", "d.apk", "pkg", "md5d")) && !made.equals(null) && !made.equals("d"));
        start("d", "/missing");
        awaitState("d", STATE_FAILED);
        // The 404 from /missing ends in STATE_FAILED and stays in the stored info as mStatus,
        // which isErrorCode accepts.
        assertEquals(404, ask("d").mStatus);
        assertTrue(isErrorCode(answer.mStatus));
        start("e", "/f");
        // last() needs no null check here because d's progress messages came earlier.
        await(() -> last().apkId.equals("e") && last().mCurrentBytes > 0);
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(CONNECTIVITY_SERVICE);
        // With no active network, the CONNECTIVITY_ACTION broadcast must pause e with
        // PAUSE_BY_NETWORK before all its bytes arrive.
        shadowOf(cm).setActiveNetworkInfo(null);
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitState("e", STATE_PAUSED);
        assertEquals(DownloadInfo.PAUSE_BY_NETWORK, ask("e").mControl);
        assertTrue(ask("e").mCurrentBytes < DATA.length);
    }
}
