/*
 * Holds one download's record, keyed by apkId: the source address, target file name, progress,
 * retry counters and install flags. Fields marked @Column map to the DownloadInfo table through
 * xUtils. The same object crosses process boundaries as a Parcelable, which needs writeToParcel
 * and the Parcel constructor to keep the same field order. resetDownload clears progress and retry
 * state, and restartTime turns the failure count into the next retry time.
 */
package cn.sy233.sdk.download.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import cn.sy233.DownloadHelpers;
import cn.sy233.sdk.download.DownloadProgressInfo;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "DownloadInfo")
public class DownloadInfo implements Parcelable {

    public DownloadProgressInfo mProgressInfo;

    /**
     * DownloaderService.updateNetworkState stores this in mControl when the connection drops.
     */
    public static final int PAUSE_BY_NETWORK = 1111;

    @Column(name = "mUri")
    public String mUri;
    @Column(name = "mIndex")
    public int mIndex;
    @Column(name = "mFileName")
    public String mFileName;
    @Column(name = "mETag")
    public String mETag;
    @Column(name = "mTotalBytes")
    public long mTotalBytes;
    @Column(name = "mCurrentBytes")
    public long mCurrentBytes;
    @Column(name = "mLastMod")
    public long mLastMod;
    public int mStatus;
    @Column(name = "mControl")
    public int mControl;
    @Column(name = "mNumFailed")
    public int mNumFailed;
    @Column(name = "mRetryAfter")
    public int mRetryAfter;
    @Column(name = "mRedirectCount")
    public int mRedirectCount;
    /**
     * Primary key of the table; the service's database lookups and deletes, and its thread map,
     * all go by this id.
     */
    @Column(isId = true, name = "apkId")
    public String apkId;
    /**
     * Random spread for the backoff in restartTime, chosen once in the four-argument constructor
     * and then stored and parceled with the record.
     */
    @Column(name = "mFuzz")
    public int mFuzz;

    @Column(name = "name")
    public String name;

    @Column(name = "md5")
    public String md5 = "";

    @Column(name = "packageName")
    public String packageName = "";

    @Column(name = "isAutoInstall")
    public int isAutoInstall;

    @Column(name = "isNotifaction")
    public boolean isNotifaction = true;

    @Column(name = "isSdk")
    public boolean isSdk = false;

    public DownloadInfo() {
    }

    public DownloadInfo(String apkId, String fileName, String packageName, String md5) {
        // mFuzz is drawn only here, and resetDownload keeps it, so a record keeps the same retry
        // spread across restarts.
        mFuzz = DownloadHelpers.sRandom.nextInt(1001);
        // mFileName later names the saved file and its .tmp file. mUri is not set here.
        this.mFileName = fileName;
        this.packageName = packageName;
        this.apkId = apkId;
        this.md5 = md5;
    }

    /**
     * Clears progress, validators and retry counters so the next attempt starts from byte zero;
     * mTotalBytes, the file name, apkId, md5 and mFuzz are kept.
     */
    public void resetDownload() {
        mCurrentBytes = 0;
        mETag = "";
        mLastMod = 0;
        mStatus = 0;
        mControl = 0;
        mNumFailed = 0;
        mRetryAfter = 0;
        mRedirectCount = 0;
    }

    /**
     * Gives the earliest restart time: now when nothing has failed, mLastMod plus mRetryAfter when
     * a retry delay was given, and otherwise mLastMod plus a backoff that doubles with each
     * failure. Example: with mFuzz 200 and mNumFailed 3 the backoff is 30 * 1200 * 4 = 144000
     * after mLastMod, and a fourth failure doubles it to 288000.
     */
    public long restartTime(long now) {
        long when;
        if (mNumFailed == 0) {
            when = now;
        } else if (mRetryAfter > 0) {
            when = mLastMod + mRetryAfter;
        } else {
            // exponential backoff with a random fuzz factor
            when = mLastMod +
                    30*
                            (1000+mFuzz)*(1<<(mNumFailed-1));
        }
        return when;
    }

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "mUri='" + mUri + '\'' +
                ", mIndex=" + mIndex +
                ", mFileName='" + mFileName + '\'' +
                ", mETag='" + mETag + '\'' +
                ", mTotalBytes=" + mTotalBytes +
                ", mCurrentBytes=" + mCurrentBytes +
                ", mLastMod=" + mLastMod +
                ", mStatus=" + mStatus +
                ", mControl=" + mControl +
                ", mNumFailed=" + mNumFailed +
                ", mRetryAfter=" + mRetryAfter +
                ", mRedirectCount=" + mRedirectCount +
                ", apkId=" + apkId +
                ", mFuzz=" + mFuzz +
                '}';
    }

    public void logVerboseInfo() {
        Log.v("LVLDL", "Service adding new entry");
        Log.v("LVLDL", "FILENAME: " + mFileName);
        Log.v("LVLDL", "URI     : " + mUri);
        Log.v("LVLDL", "FILENAME: " + mFileName);
        Log.v("LVLDL", "CONTROL : " + mControl);
        Log.v("LVLDL", "STATUS  : " + mStatus);
        Log.v("LVLDL", "FAILED_C: " + mNumFailed);
        Log.v("LVLDL", "RETRY_AF: " + mRetryAfter);
        Log.v("LVLDL", "REDIRECT: " + mRedirectCount);
        Log.v("LVLDL", "LAST_MOD: " + mLastMod);
        Log.v("LVLDL", "TOTAL   : " + mTotalBytes);
        Log.v("LVLDL", "CURRENT : " + mCurrentBytes);
        Log.v("LVLDL", "ETAG    : " + mETag);
    }

    /**
     * Two records match on mUri and apkId alone; TextUtils.equals counts two nulls as equal, so
     * records with no mUri match by apkId alone.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadInfo)) {
            return false;
        }
        DownloadInfo info = (DownloadInfo) o;
        return TextUtils.equals(mUri, info.mUri) && TextUtils.equals(apkId, info.apkId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one, so adding
     * or moving a field means changing both together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUri);
        dest.writeInt(mIndex);
        dest.writeString(mFileName);
        dest.writeString(mETag);
        dest.writeLong(mTotalBytes);
        dest.writeLong(mCurrentBytes);
        dest.writeLong(mLastMod);
        dest.writeInt(mStatus);
        dest.writeInt(mControl);
        dest.writeInt(mNumFailed);
        dest.writeInt(mRetryAfter);
        dest.writeInt(mRedirectCount);
        dest.writeString(apkId);
        dest.writeInt(mFuzz);

        dest.writeString(name);
        dest.writeString(md5);
        dest.writeInt(isAutoInstall);
        // Booleans travel as 1 or 0 and are read back by comparing with 1.
        dest.writeInt(isNotifaction?1:0);
        dest.writeInt(isSdk?1:0);
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    /**
     * Must read in exactly the order that writeToParcel writes, or every later field shifts into
     * the wrong member.
     */
    public DownloadInfo(Parcel in) {
        mUri = in.readString();
        mIndex = in.readInt();
        mFileName = in.readString();
        mETag = in.readString();
        mTotalBytes = in.readLong();
        mCurrentBytes = in.readLong();
        mLastMod = in.readLong();
        mStatus = in.readInt();
        mControl = in.readInt();
        mNumFailed = in.readInt();
        mRetryAfter = in.readInt();
        mRedirectCount = in.readInt();
        apkId = in.readString();
        mFuzz = in.readInt();

        name = in.readString();
        md5 = in.readString();
        isAutoInstall = in.readInt();
        isNotifaction = in.readInt() == 1;
        isSdk = in.readInt() == 1;
    }
}
