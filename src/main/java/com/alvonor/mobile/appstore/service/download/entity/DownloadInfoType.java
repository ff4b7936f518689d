/*
 * Holds the integer type codes for download messages: one for a progress update and one for an
 * error.
 */
package com.alvonor.mobile.appstore.service.download.entity;

public class DownloadInfoType {
    
    /**
     * 更新状态
     */
    public static final int DOWNLOAD_UPDATE_PROGRESS = 0x01;
    
    /**
     * 下载出错
     */
    public static final int DOWNLOAD_ERROR           = 0x02;
}
