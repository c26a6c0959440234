/*
 * An immutable snapshot of one offline download: its kind, the offline map, content and store
 * region it concerns, the texts shown for it, and its percentage. Changes are made with
 * withProgress and withRegionId, which copy every other field, so a state already handed to a
 * listener or broadcast is never altered. A region id of -1 means the store region has not been
 * created yet. The object crosses processes as a Parcelable whose field order is fixed by
 * writeToParcel.
 */
package com.zendelix.showcase.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where an offline download stands: what is saved (a map area or a content), the texts shown for
 * it and its progress in percent (negative while unknown). Sent with the service's broadcasts.
 */
public class DownloadState implements Parcelable {

    private final OfflineDownloadTask.OfflineType mType;
    private final String mOfflineMapId;
    private final String mOoiId;
    private final long mRegionId;
    private final String mName;
    private final String mTitle;
    private final String mSubtitle;
    private final int mProgress;

    public DownloadState(OfflineDownloadTask.OfflineType type, String offlineMapId, String ooiId, long regionId,
                         String name, String title, String subtitle, int progress) {
        mType = type;
        mOfflineMapId = offlineMapId;
        mOoiId = ooiId;
        mRegionId = regionId;
        mName = name;
        mTitle = title;
        mSubtitle = subtitle;
        mProgress = progress;
    }

    /**
     * Keeps the subtitle; only the title and percentage change, for example "preparing" at -1
     * becoming "in progress" at 40.
     */
    public DownloadState withProgress(String title, int progress) {
        return new DownloadState(mType, mOfflineMapId, mOoiId, mRegionId, mName, title, mSubtitle, progress);
    }

    /**
     * Set once the store has created the region, so a later failure or cancel can name the region
     * to delete.
     */
    public DownloadState withRegionId(long regionId) {
        return new DownloadState(mType, mOfflineMapId, mOoiId, regionId, mName, mTitle, mSubtitle, mProgress);
    }

    public OfflineDownloadTask.OfflineType getType() { return mType; }
    public String offlineMapId() { return mOfflineMapId; }
    public String getOoiId() { return mOoiId; }
    public long getRegionId() { return mRegionId; }
    /** The id of the map's region in the offline store, or null before it exists. */
    public Long localOfflineMapId() { return mRegionId >= 0 ? mRegionId : null; }
    public String getName() { return mName; }
    public String getTitle() { return mTitle; }
    public String getSubtitle() { return mSubtitle; }
    public int getProgress() { return mProgress; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum goes by name, so the reader's valueOf needs the same constant to exist.
        dest.writeString(mType.name());
        dest.writeString(mOfflineMapId);
        dest.writeString(mOoiId);
        dest.writeLong(mRegionId);
        dest.writeString(mName);
        dest.writeString(mTitle);
        dest.writeString(mSubtitle);
        dest.writeInt(mProgress);
    }

    public static final Creator<DownloadState> CREATOR = new Creator<DownloadState>() {
        @Override
        public DownloadState createFromParcel(Parcel in) {
            // Arguments are read in exactly the order writeToParcel wrote them.
            return new DownloadState(OfflineDownloadTask.OfflineType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public DownloadState[] newArray(int size) {
            return new DownloadState[size];
        }
    };
}
