/*
 * Runs one download to an end state and reports each step through
 * DownloaderService.notifyProgress. A run opens the connection and saves the starting offset and
 * length to the row. It then copies the body in 8 KB blocks, checking mPaused between blocks, and
 * ends as paused, complete or failed. Other threads set mPaused through setPaused and read mDone
 * and mStopped to learn how the last run ended. run is synchronized, so a second run waits until
 * the first returns.
 */
package cn.sy233.sdk.download.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.sy233.DbProvider;
import cn.sy233.FileDownloader;
import cn.sy233.Logger;
import cn.sy233.sdk.download.DownloadProgressInfo;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * Downloads one DownloadInfo's mUri into its ".tmp" file, continuing from mCurrentBytes with an
 * HTTP range request, and renames the file when complete. The row's byte counts and mControl are
 * written when the length is known and when the thread ends. The same object may be run again
 * after a pause; runs never overlap.
 */
public class DownloadThread implements Runnable {
    /**
     * Progress is reported each time another 0.5% of the file has arrived.
     */
    private static final float PROGRESS_STEP = 0.005f;

    private final DownloadInfo mInfo;
    private final DownloaderService mService;
    private final FileDownloader mFile;
    private final DbManager mDb;

    /**
     * Written by other threads and checked before each read, so a pause takes effect after at most
     * one more block.
     */
    private volatile boolean mPaused;
    private volatile boolean mStopped;
    private volatile boolean mDone;

    public DownloadThread(DownloadInfo info, DownloaderService service, FileDownloader fileDownloader) {
        mInfo = info;
        mService = service;
        mFile = fileDownloader;
        mDb = DbProvider.get(service);
    }

    /**
     * True once the download has completed or failed.
     */
    public boolean isDone() {
        return mDone;
    }

    /**
     * True once a pause has ended the run.
     */
    public boolean isStopped() {
        return mStopped;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    public DownloadInfo getDownloadInfo() {
        return mInfo;
    }

    @Override
    public synchronized void run() {
        // A completed download is not fetched again, for example when a resume arrives while the
        // run that completed it is still ending.
        if (mDone && mInfo.mStatus == DownloaderService.STATUS_SUCCESS) {
            return;
        }
        // Both flags are reset at the start of each run, so they describe only the latest run.
        mDone = false;
        mStopped = false;
        // A pause set before the run starts saves the row and reports paused without connecting.
        if (mPaused) {
            stop();
            return;
        }
        HttpURLConnection conn = null;
        try {
            // Saved bytes are kept only if the ".tmp" file still holds them.
            long offset = mFile.getTempFile().length() >= mInfo.mCurrentBytes ? mInfo.mCurrentBytes : 0;
            // For example, if mCurrentBytes is 4000 but the temp file holds only 3000 bytes,
            // offset becomes 0 and the whole file is requested again.
            conn = (HttpURLConnection) new URL(mInfo.mUri).openConnection();
            if (offset > 0) {
                // An offset of 4096 sends "Range: bytes=4096-", asking for everything from that
                // byte on. An offset of 0 sends no Range header.
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            // Any other code, such as 404 or 416, fails the download and stores that code as
            // mStatus.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                finish(DownloaderService.STATE_FAILED, code);
                return;
            }
            // A server that ignores Range answers 200, so writing restarts at byte 0 and the saved
            // part is written over.
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sent the whole file.
                offset = 0;
            }
            long length = conn.getContentLengthLong();
            mInfo.mCurrentBytes = offset;
            // The total is the offset plus the remaining length: resuming at 4096 with a 6000-byte
            // body gives 10096. An unknown length gives -1.
            mInfo.mTotalBytes = length < 0 ? -1 : offset + length;
            mInfo.mStatus = DownloaderService.STATUS_RUNNING;
            // Saved before any body byte is read, so the total is stored even if the run breaks
            // off.
            saveRow();
            // A pause or cancel that came while connecting stops the run before the file is made.
            if (mPaused) {
                stop();
                return;
            }
            // Starting at -1 makes the first block always report, because mCurrentBytes + 1
            // exceeds the step.
            long reported = -1;
            try (InputStream in = conn.getInputStream(); RandomAccessFile out = mFile.openTempFile(offset)) {
                byte[] buffer = new byte[8192];
                int n;
                // mPaused is checked before each read, so a pause leaves the loop with the last
                // block already written and counted.
                while (!mPaused && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    mInfo.mCurrentBytes += n;
                    // With a 10,000,000-byte total the step is 50,000 bytes. With an unknown total
                    // of -1 the threshold is negative, so every block reports.
                    if (mInfo.mCurrentBytes - reported >= mInfo.mTotalBytes * PROGRESS_STEP) {
                        reported = mInfo.mCurrentBytes;
                        report(DownloaderService.STATE_RUNNING);
                    }
                }
            }
            // A pause takes precedence even if the stream also reached its end, and the run is
            // then reported as paused, not complete.
            if (mPaused) {
                stop();
            } else if (mFile.complete()) {
                finish(DownloaderService.STATE_COMPLETE, DownloaderService.STATUS_SUCCESS);
            } else {
                finish(DownloaderService.STATE_FAILED, DownloaderService.STATUS_FILE_ERROR);
            }
        } catch (IOException e) {
            Logger.debug("download " + mInfo.apkId + " broke off: " + e);
            // An I/O error while mPaused is set ends as a pause and keeps the bytes so far for
            // resuming. Otherwise it fails with STATUS_NETWORK_ERROR.
            if (mPaused) {
                stop();
            } else {
                finish(DownloaderService.STATE_FAILED, DownloaderService.STATUS_NETWORK_ERROR);
            }
        } finally {
            if (conn != null) {
                // Runs on every path, including the early returns after a rejected response code.
                conn.disconnect();
            }
        }
    }

    /**
     * The row is saved before mStopped is set, so a thread that sees isStopped() true finds the
     * counts already written.
     */
    private void stop() {
        saveRow();
        mStopped = true;
        report(DownloaderService.STATE_PAUSED);
    }

    /**
     * mDone is set only after the row is saved, so a thread that sees isDone() true finds the
     * final counts written.
     */
    private void finish(int state, int status) {
        mInfo.mStatus = status;
        saveRow();
        mDone = true;
        report(state);
    }

    private void report(int state) {
        // Each report is a fresh snapshot of mInfo and state.
        mService.notifyProgress(new DownloadProgressInfo(mInfo, state));
    }

    /**
     * Only an existing row is updated, so a cancelled download's row stays deleted.
     */
    private void saveRow() {
        try {
            // Only these three columns are written. A failure is logged and ignored, so a database
            // error never ends a download.
            mDb.update(mInfo, "mCurrentBytes", "mTotalBytes", "mControl");
        } catch (DbException e) {
            Logger.debug("download row " + mInfo.apkId + " not saved: " + e);
        }
    }
}
