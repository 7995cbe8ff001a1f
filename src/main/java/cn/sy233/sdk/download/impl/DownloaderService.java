/*
 * Runs downloads in the background. startDownload merges each request with any stored record,
 * wraps it in a DownloadThread and runs it on a three-thread pool, tracking one thread per apkId
 * in mDownloadThreads. Clients talk to the service through the Messenger returned from onBind, and
 * progress and record snapshots go back through mClientCallbacks once a client messenger is set. A
 * receiver registered in onCreate calls updateNetworkState on every connectivity or Wi-Fi
 * broadcast, and that call pauses all tracked threads when the connection is lost. onCreate must
 * run before any download call, because it creates the pool, the database handle and the thread
 * map.
 */
package cn.sy233.sdk.download.impl;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import cn.sy233.ClientProxyFactory;
import cn.sy233.DbProvider;
import cn.sy233.DownloadClient;
import cn.sy233.DownloadHelpers;
import cn.sy233.DownloaderServiceApi;
import cn.sy233.FileDownloader;
import cn.sy233.Logger;
import cn.sy233.ServiceStub;
import cn.sy233.ServiceStubFactory;
import cn.sy233.sdk.download.DownloadProgressInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class DownloaderService extends CustomIntentService implements DownloaderServiceApi {
    /**
     * A ScheduledThreadPoolExecutor with three core threads; pauseDownload uses its remove to drop
     * a task that is queued but not yet started.
     */
    private ThreadPoolExecutor mExecutor;

    private DownloadClient mClientCallbacks;

    /**
     * Maps apkId to its DownloadThread; startDownload replaces an entry only when the existing
     * thread is done or stopped.
     */
    private Map<String, DownloadThread> mDownloadThreads;

    public static final String EXTRA_PENDING_NAME = "EPN";

    public static final String EXTRA_PROGRESS_INTENT = "EPI";

    public static final String EXTRA_MESSENGER = "EMH";

    public static final String EXTRA_DOWNLOAD_INFO = "downloadInfo";

    public static final String EXTRA_PROGRESS_INFO = "progressInfo";

    public static final String EXTRA_APK_ID = "apkId";

    public static final String EXTRA_DOWNLOAD_STATE = "downloadState";

    private static boolean sRunning = false;

    /**
     * Must stay declared above mMessenger, because field initializers run in text order and
     * mMessenger reads this holder.
     */
    private final ServiceStub mMessengerHolder = ServiceStubFactory.create(this);

    private Messenger mClientMessenger;

    private final Messenger mMessenger = mMessengerHolder.getMessenger();

    private BroadcastReceiver mNetworkReceiver;

    private ConnectivityManager mConnectivityManager;

    private WifiManager mWifiManager;

    private PendingIntent mProgressIntent;

    /**
     * mIsWifi, mIsConnected and mNetworkChanged are written only by updateNetworkState, each time
     * comparing with the values from the previous call.
     */
    private boolean mIsWifi;

    private boolean mIsConnected;

    private boolean mNetworkChanged;

    private static final float PROGRESS_THRESHOLD = 0.005f;

    /**
     * Set by scheduleRetry and cleared by cancelRetryAlarm once the alarm is cancelled.
     */
    private PendingIntent mRetryAlarmIntent;

    private DbManager mDbManager;

    /**
     * Set to STATUS_NETWORK_ERROR by checkNetworkStatus when offline, and not cleared by any code
     * here.
     */
    private int mStatusCode;

    public static final int STATE_PENDING = 1;

    public static final int STATE_RUNNING = 2;

    public static final int STATE_PAUSED = 3;

    public static final int STATE_COMPLETE = 4;

    public static final int STATE_FAILED = 5;

    public static final int STATE_CANCELED = 6;

    public static final int FLAG_PRIMARY = 1;

    public static final int FLAG_SECONDARY = 2;

    public static final int ERROR_FORBIDDEN = 493;

    public static final int ERROR_CODE_493 = 493;

    public static final int ERROR_CODE_496 = 496;

    public static final int STATUS_189 = 189;

    public static final int STATUS_190 = 190;

    public static final int STATUS_191 = 191;

    public static final int STATUS_RUNNING = 192;

    /**
     * 网络异常
     */
    public static final int STATUS_NETWORK_ERROR = 193;

    public static final int STATUS_194 = 194;

    public static final int STATUS_195 = 195;

    public static final int STATUS_198 = 198;

    public static final int STATUS_SUCCESS = 200;

    public static final int STATUS_201 = 201;

    public static final int STATUS_202 = 202;

    public static final int STATUS_203 = 203;

    public static final int STATUS_204 = 204;

    public static final int STATUS_205 = 205;

    public static final int STATUS_489 = 489;

    public static final int STATUS_490 = 490;

    public static final int STATUS_491 = 491;

    public static final int STATUS_FILE_ERROR = 492;

    /**
     * Returns whether the status is an error code (4xx or 5xx)
     */
    public static boolean isErrorCode(int status) {
        return status >= 400 && status < 600;
    }

    /**
     * Returns whether the status is a finalized value
     */
    public static boolean isFinalStatus(int status) {
        // For example, STATUS_RUNNING (192) and STATUS_NETWORK_ERROR (193) are not final, while
        // STATUS_SUCCESS (200) and STATUS_FILE_ERROR (492) are.
        return (status >= 200 && status < 300) || (status >= 400 && status < 600);
    }


    public static String TAG = "DownloaderService";


    @Override
    public IBinder onBind(Intent intent) {
        Log.d("LVLDL", "Service Bound");
        Messenger activityMessenger = intent.getParcelableExtra(EXTRA_MESSENGER);
        if (null != activityMessenger) {
            mClientMessenger = activityMessenger;
            mClientCallbacks = ClientProxyFactory.create(mClientMessenger);
        }
        return mMessenger.getBinder();
    }

    public DownloaderService() {
        super("LVLDownloadService");
    }

    /**
     * Fetches the system managers lazily, reclassifies the active network, and acts only when
     * connectivity or the Wi-Fi flag changed since the last call.
     */
    void updateNetworkState() {
        if (null == mConnectivityManager) {
            mConnectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (null == mWifiManager) {
            mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }

        if (null == mConnectivityManager) {
            Log.w("LVLDL",
                    "couldn't get connectivity manager to poll network state");
            return;
        }
        NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();
        if (activeInfo == null) {
            // With no active network, a change is reported only if the device was previously
            // connected or on Wi-Fi.
            mNetworkChanged = mIsConnected || mIsWifi;
            mIsConnected = false;
            mIsWifi = false;
        } else {
            String networkType = activeInfo.getTypeName();
            boolean mOldWifi = mIsWifi;
            boolean mOldConnected = mIsConnected;
            // Any network type other than MOBILE counts as Wi-Fi here, so a non-mobile connection
            // such as Ethernet also sets mIsWifi.
            mIsWifi = !networkType.equals("MOBILE");
            mIsConnected = activeInfo.isConnected();
            Logger.debug("isWifi=" + mOldWifi + "  mIsWifi=" + mIsWifi
                    + "   isConnected=" + mOldConnected + "   mIsConnected=" + mIsConnected);
            mNetworkChanged = mOldWifi != mIsWifi || mOldConnected != mIsConnected;
        }

        if (mNetworkChanged) {
            if (mDownloadThreads != null && mDownloadThreads.size() > 0) {
                // When offline, every tracked thread is flagged paused and marked
                // PAUSE_BY_NETWORK, and pauseDownload also pulls it from the pool's queue. Entries
                // stay in the map.
                if (!mIsConnected) {
                    Set<String> keys = mDownloadThreads.keySet();
                    for (String key : keys) {
                        mDownloadThreads.get(key).setPaused(true);
                        DownloadInfo info = mDownloadThreads.get(key).getDownloadInfo();
                        info.mControl = DownloadInfo.PAUSE_BY_NETWORK;
                        pauseDownload(info.apkId);
                    }
                } else if (!mIsWifi) {
                    Set<String> keys = mDownloadThreads.keySet();
                    for (String key : keys) {
                        if (mDownloadThreads.get(key).getDownloadInfo().mControl == DownloadInfo.PAUSE_BY_NETWORK) {
                            return;
                        }
                    }
                } else {
                    onNetworkChanged();
                }
            }
        }
    }

    private static synchronized boolean isRunning() {
        return DownloaderService.sRunning;
    }

    /**
     * Both accessors lock on the class, so sRunning is read and written under one monitor.
     */
    private static synchronized void setRunning(
            boolean running) {
        DownloaderService.sRunning = running;
    }

    public boolean isNetworkConnected() {
        return mIsConnected;
    }

    public String getReceiverClassName() {
        return "com.imnet.sy233";
    }

    /**
     * then is a delay in milliseconds from now; RTC_WAKEUP uses wall-clock time and wakes the
     * device. For example, then = 30000 fires a one-shot DOWNLOAD_WAKEUP broadcast 30 seconds
     * later, aimed at the class named by getReceiverClassName in this package.
     */
    private void scheduleRetry(long then) {
        AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            Log.e("LVLDL", "couldn't get alarm manager");
            return;
        }

        Log.v("LVLDL", "scheduling retry in " + then + "ms");

        String packageName = getPackageName();
        String receiverClass = getReceiverClassName();
        Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
        intent.putExtra(EXTRA_PROGRESS_INTENT, mProgressIntent);
        intent.setClassName(packageName, receiverClass);
        mRetryAlarmIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+then, mRetryAlarmIntent);
    }

    /**
     * Does nothing when no retry is scheduled; the intent is cleared only after the alarm manager
     * has actually cancelled it.
     */
    private void cancelRetryAlarm() {
        if (mRetryAlarmIntent != null) {
            AlarmManager alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) {
                Log.e("LVLDL", "couldn't get alarm manager");
            } else {
                alarms.cancel(mRetryAlarmIntent);
                mRetryAlarmIntent = null;
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public void onDestroy() {
        Logger.debug("DownloaderService onDestroy");

        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only the ones for downloads.
        notificationManager.cancelAll();
        // Queued and running downloads still end; the pool's threads stop after them.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // updateNetworkState runs before mDownloadThreads is created; its null check keeps it from
        // touching threads at this point.
        mExecutor = new ScheduledThreadPoolExecutor(3);
        mDbManager = DbProvider.get(this);
        updateNetworkState();
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkChangeReceiver(this);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Listens for both connectivity and Wi-Fi state broadcasts, and each one ends in
            // updateNetworkState.
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(mNetworkReceiver, filter);
        }
        mDownloadThreads = new HashMap<>();
        Logger.info("DownloaderServiceStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    protected boolean shouldStopService() {
        return false;
    }

    /**
     * This returns getOkStatus() whenever the device is connected, on Wi-Fi or mobile alike. It
     * returns 2 and sets STATUS_NETWORK_ERROR when the device is offline. mStatusCode is not reset
     * when connected.
     */
    public int checkNetworkStatus() {
        int rnStatus = -1;
        if (mIsConnected) {
            if (mIsWifi) {
                rnStatus = getOkStatus();
            } else {
                rnStatus = getOkStatus();
            }
        } else {
            rnStatus = 2;
            mStatusCode = STATUS_NETWORK_ERROR;
        }
        return rnStatus;
    }

    /**
     * Refreshes network state and looks up the stored record. A new apkId is saved, and save
     * errors are only printed. If the stored md5 matches, the stored record and its progress are
     * reused with the new mUri. If it differs, the incoming info is used unsaved and the stored
     * row is left as it was.
     */
    @Override
    public void startDownload(DownloadInfo info) {
        updateNetworkState();
        DownloadInfo dbInfo = loadDownloadInfo(info.apkId);
        if (dbInfo == null) {
            try {
                mDbManager.save(info);
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else {
            if (dbInfo.md5.equals(info.md5)) {
                dbInfo.mUri = info.mUri;
                info = dbInfo;
            }
        }
        FileDownloader fileDownloader = new FileDownloader(this, info.mFileName, info.name, info.apkId);
        DownloadThread downloadThread = new DownloadThread(info, this, fileDownloader);

        DownloadThread existingThread = mDownloadThreads.get(info.apkId);
        // An active thread for the same apkId wins: the freshly built thread is discarded and only
        // a log line is written.
        if (existingThread == null || existingThread.isDone() || existingThread.isStopped()) {
            mDownloadThreads.put(info.apkId, downloadThread);
            mExecutor.execute(downloadThread);
        } else {
            Logger.debug("下载任务已存在");
        }
    }

    @Override
    public void pauseDownload(String key) {
        DownloadThread downloadThread = mDownloadThreads.get(key);
        if (downloadThread != null) {
            downloadThread.setPaused(true);
            mExecutor.remove(downloadThread);
        }
    }

    @Override
    public void resumeDownload(String apkId) {
        DownloadThread downloadThread = mDownloadThreads.get(apkId);
        if (downloadThread == null) {
            DownloadInfo downloadInfo = loadDownloadInfo(apkId);
            if (downloadInfo != null) {
                startDownload(downloadInfo);
            }
        } else {
            downloadThread.setPaused(false);
            mExecutor.execute(downloadThread);
        }
    }

    @Override
    public void onNetworkChanged() {
        if (mIsConnected) {
        }
    }

    /**
     * Returns null both when no row exists and when the query fails; the failure is only printed.
     */
    public DownloadInfo loadDownloadInfo(String key) {
        DownloadInfo info = null;
        try {
            info = mDbManager.findById(DownloadInfo.class, key);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return info;
    }

    private void removeFromDb(String key) {
        try {
            mDbManager.deleteById(DownloadInfo.class, key);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancelDownload(String apkId) {
        pauseDownload(apkId);
        DownloadInfo info = loadDownloadInfo(apkId);
        if (info != null) {
            mDownloadThreads.remove(info.apkId);
            removeFromDb(apkId);
            // Deletes the finished file and then its .tmp file, both named from the stored
            // mFileName.
            File file = new File(DownloadHelpers.getSaveFilePath(this, info.mFileName));
            if (file.exists()) {
                file.delete();
            }
            File tFile = new File(getTempFilePath(info.mFileName));
            if (tFile.exists()) {
                tFile.delete();
            }
        }
    }

    public String getTempFilePath(String fileName) {
        // For example, the file name game.apk gives the save directory followed by game.apk.tmp.
        return DownloadHelpers.getSaveDirectory(this) + File.separator + fileName + ".tmp";
    }

    public void removeThread(DownloadInfo info) {
        // Dropping the entry lets the next startDownload for this apkId create and run a new
        // thread.
        mDownloadThreads.remove(info.apkId);
    }

    @Override
    public void sendDownloadInfo(String key) {
        // Nothing is sent for an id with no thread, or when no client has registered a messenger.
        DownloadThread existingThread = mDownloadThreads.get(key);
        if (existingThread != null && mClientCallbacks != null) {
            mClientCallbacks.onDownloadInfo(existingThread.getDownloadInfo());
        }
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public int getOkStatus() {
        return 1;
    }

    @Override
    public void setClientMessenger(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        if (mClientCallbacks == null) {
            mClientCallbacks = ClientProxyFactory.create(clientMessenger);
        } else {
            mClientCallbacks.setMessenger(clientMessenger);
        }
    }

    /**
     * An inner class, so onReceive calls the enclosing service's updateNetworkState directly.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {
        final Service mService;


        NetworkChangeReceiver(Service service) {
            this.mService = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState();
        }
    }

    public void notifyProgress(DownloadProgressInfo downloadInfo) {
        // Progress is dropped silently until a client messenger has been set through onBind or
        // setClientMessenger.
        if (mClientCallbacks != null) {
            mClientCallbacks.onProgress(downloadInfo);
        }
    }
}
