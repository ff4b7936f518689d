/*
 * Carries a failed download's app id and message, tagged with the download-error info type, and
 * writes both into a Parcel so the object can be passed as a Parcelable; CREATOR rebuilds it from
 * such a Parcel.
 */
package com.alvonor.mobile.appstore.service.download.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A failed download: the app's database id and what went wrong.
 */
public class DownloadErrorInfo implements DownloadInfo {

    private int mAppDbId;
    private String mInfoDesc;

    public DownloadErrorInfo(int appDbId, String infoDesc) {
        mAppDbId = appDbId;
        mInfoDesc = infoDesc;
    }

    public int getAppDbId() {
        return mAppDbId;
    }

    public String getInfoDesc() {
        return mInfoDesc;
    }

    public int getInfoType() {
        return DownloadInfoType.DOWNLOAD_ERROR;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The int goes first and the string second, and createFromParcel reads in that same order, so
     * changing the order on one side alone would mix up the fields.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAppDbId);
        dest.writeString(mInfoDesc);
    }

    public static final Parcelable.Creator<DownloadErrorInfo> CREATOR = new Parcelable.Creator<DownloadErrorInfo>() {
        public DownloadErrorInfo createFromParcel(Parcel source) {
            return new DownloadErrorInfo(source.readInt(), source.readString());
        }

        public DownloadErrorInfo[] newArray(int size) {
            return new DownloadErrorInfo[size];
        }
    };
}
