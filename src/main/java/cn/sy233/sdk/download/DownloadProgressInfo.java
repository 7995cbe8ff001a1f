/*
 * Copies one DownloadInfo's id, status and byte counts, together with a state, into a Parcelable,
 * so DownloadThread's progress reports can travel to the bound client in a Message. The values are
 * copied when the object is built, so later counting does not change a report that has already
 * been made.
 */
package cn.sy233.sdk.download;

import android.os.Parcel;
import android.os.Parcelable;

import cn.sy233.sdk.download.impl.DownloadInfo;

/**
 * A snapshot of one download's progress, sent to the bound client. mState is one of the
 * DownloaderService STATE_* values and mStatus is the download's status at that moment (an HTTP
 * error code when the download failed).
 */
public class DownloadProgressInfo implements Parcelable {
    public String apkId;
    public int mState;
    public int mStatus;
    public long mCurrentBytes;
    /**
     * This is -1 when the server did not send a length.
     */
    public long mTotalBytes;

    public DownloadProgressInfo(DownloadInfo info, int state) {
        apkId = info.apkId;
        mState = state;
        mStatus = info.mStatus;
        mCurrentBytes = info.mCurrentBytes;
        mTotalBytes = info.mTotalBytes;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: id, state, status, current bytes,
     * total bytes.
     */
    public DownloadProgressInfo(Parcel in) {
        apkId = in.readString();
        mState = in.readInt();
        mStatus = in.readInt();
        mCurrentBytes = in.readLong();
        mTotalBytes = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the answer is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeString(apkId);
        dest.writeInt(mState);
        dest.writeInt(mStatus);
        dest.writeLong(mCurrentBytes);
        dest.writeLong(mTotalBytes);
    }

    /**
     * Parcel looks up a public static field with exactly this name to rebuild objects on the
     * receiving side.
     */
    public static final Parcelable.Creator<DownloadProgressInfo> CREATOR = new Parcelable.Creator<DownloadProgressInfo>() {
        @Override
        public DownloadProgressInfo createFromParcel(Parcel source) {
            return new DownloadProgressInfo(source);
        }

        @Override
        public DownloadProgressInfo[] newArray(int size) {
            // Used when an array of these is unparcelled.
            return new DownloadProgressInfo[size];
        }
    };
}
