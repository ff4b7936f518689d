/*
 * Defines a parcelable download message that exposes a description text and an integer type code.
 */
package com.alvonor.mobile.appstore.service.download.entity;

import android.os.Parcelable;

/**
 * Represents a DownloadInfo object
 *
 */
public interface DownloadInfo extends Parcelable {

    public String getInfoDesc();
    
    public int getInfoType();
}
