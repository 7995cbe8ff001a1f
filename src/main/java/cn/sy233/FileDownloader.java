/*
 * Handles the disk side of one download. Bytes go into a temporary file that can be reopened at
 * any offset to resume, and complete() then moves it into place under the final name. mName and
 * mApkId appear only in the log line.
 */
package cn.sy233;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The files of one download: the ".tmp" file that receives the bytes and the final file it is
 * renamed to once complete, both in DownloadHelpers.getSaveDirectory.
 */
public class FileDownloader {
    private final Context mContext;
    private final String mFileName;
    private final String mName;
    private final String mApkId;

    public FileDownloader(Context context, String fileName, String name, String apkId) {
        mContext = context;
        mFileName = fileName;
        mName = name;
        mApkId = apkId;
    }

    public File getTempFile() {
        return new File(DownloadHelpers.getSaveFilePath(mContext, mFileName) + ".tmp");
    }

    /**
     * Opens the ".tmp" file for writing at offset; bytes past offset are dropped.
     */
    public RandomAccessFile openTempFile(long offset) throws IOException {
        File file = getTempFile();
        // The parent is the download folder, created here on first use; mkdirs simply returns
        // false when it already exists.
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // Setting the length before seeking keeps only the bytes already received. Offset 1000
        // keeps bytes 0 to 999 and writes from 1000 on, while offset 0 restarts from an empty
        // file.
        out.setLength(offset);
        out.seek(offset);
        return out;
    }

    /**
     * Renames the ".tmp" file to the final file, replacing an older one. Returns false if that
     * fails.
     */
    public boolean complete() {
        File target = new File(DownloadHelpers.getSaveFilePath(mContext, mFileName));
        // The old final file is removed first so the rename has a free target. The result of
        // delete is ignored because there may be no old file.
        target.delete();
        boolean renamed = getTempFile().renameTo(target);
        Logger.info("download " + mApkId + " (" + mName + ") " + (renamed ? "saved to " + target : "not renamed"));
        return renamed;
    }
}
