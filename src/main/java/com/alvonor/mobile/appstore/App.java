/*
 * Holds one store app as a plain data object that the parser, the local database code and the
 * screens pass around: each setter stores the value as given, null included, and each getter
 * returns it with no checks. The comment list is kept and returned as the same reference, so a
 * caller that changes the list changes what this object holds.
 */
package com.alvonor.mobile.appstore;

import java.util.ArrayList;

/**
 * One app of the store, as the server lists it or the local database keeps
 * it. The status codes are those HTTParser gives: 0 downloading, 1 installed,
 * 2 paid (may be downloaded), 3 not paid yet, 4 downloaded; -1 when unset.
 * dbPid is -1 until the app has a row in the local database.
 */
public class App {
    private String mPid = null;
    private String mName = null;
    private String mFileName = null;
    private String mAppVersion = null;
    /**
     * The numeric version that GeneralUtil compares: the row reads as an update when the
     * provider's current version is lower, and the self-update check reports a new client when it
     * is higher than this app's version code.
     */
    private int mVersion = 0;
    private long mSize = 0;
    private int mRate = 0;
    private String mLogoUrl = null;
    /**
     * Kept as text; GeneralUtil counts a null, empty, unparsable or zero price as free, so "0.00"
     * shows the default label while "1.99" is shown as is until the app is paid.
     */
    private String mPrice = null;
    private String mSlogan = null;
    private String mPackageName = null;
    private String mPath = null;
    private int mDbPid = -1;
    private int mDownloadedStatus = 0;
    private long mDownloadedSize = 0;
    private int mDownloadTimes = 0;
    private int mHit = 0;
    private String mLongDesc = null;
    private Author mAuthor = null;
    /**
     * Stays null for list answers, since only the detail answer fills it.
     */
    private ArrayList<Comment> mComment = null;
    private int mStatus = -1;
    /**
     * When true, a priced app shows the paid label instead of its price.
     */
    private boolean mIsPaid = false;
    private boolean mIsError = false;
    
    public void setPid (String pid) {
        mPid = pid;
    }
    
    public void setName (String name) {
        mName = name;
    }
    
    public void setFileName (String fileName) {
        mFileName = fileName;
    }
    
    public void setAppVersion (String appVersion) {
        mAppVersion = appVersion;
    }
    
    public void setVersion (int version) {
        mVersion = version;
    }
    
    public void setSize (long size) {
        mSize = size;
    }
    
    public void setRate (int rate) {
        mRate = rate;
    }
    
    public void setLogoUrl (String logoUrl) {
        mLogoUrl = logoUrl;
    }
    
    public void setPrice (String price) {
        mPrice = price;
    }
    
    public void setSlogan (String slogan) {
        mSlogan = slogan;
    }
    
    public void setPackageName (String packageName) {
        mPackageName = packageName;
    }
    
    public void setPath (String path) {
        mPath = path;
    }
    
    public void setDbPid (int dbPid) {
        mDbPid = dbPid;
    }
    
    public void setDownloadedStatus (int downloadedStatus) {
        mDownloadedStatus = downloadedStatus;
    }
    
    public void setDownloadedSize (long downloadedSize) {
        mDownloadedSize = downloadedSize;
    }
    
    public void setDownloadTimes (int downloadTimes) {
        mDownloadTimes = downloadTimes;
    }
    
    public void setHit (int hit) {
        mHit = hit;
    }
    
    public void setLongDesc (String longDesc) {
        mLongDesc = longDesc;
    }
    
    public void setAuthor (Author author) {
        mAuthor = author;
    }
    
    public void setComment (ArrayList<Comment> comment) {
        mComment = comment;
    }
    
    public void setStatus (int status) {
        mStatus = status;
    }
    
    public void setIsPaid (boolean isPaid) {
        mIsPaid = isPaid;
    }
    
    public void setIsError (boolean isError) {
        mIsError = isError;
    }
    
    public String getPid () {
        return mPid;
    }
    
    public String getName () {
        return mName;
    }
    
    public String getFileName () {
        return mFileName;
    }
    
    public String getAppVersion () {
        return mAppVersion;
    }
    
    public int getVersion () {
        return mVersion;
    }
    
    public long getSize () {
        return mSize;
    }
    
    public int getRate () {
        return mRate;
    }
    
    public String getLogoUrl () {
        return mLogoUrl;
    }
    
    public String getPrice () {
        return mPrice;
    }
    
    public String getSlogan () {
        return mSlogan;
    }
    
    public String getPackageName () {
        return mPackageName;
    }
    
    public int getDbPid () {
        return mDbPid;
    }
    
    public int getDownloadedStatus () {
        return mDownloadedStatus;
    }
    
    public long getDownloadedSize () {
        return mDownloadedSize;
    }
    
    public int getDownloadTimes () {
        return mDownloadTimes;
    }
    
    /**
     * The download count as text, for the screens that pass it on as an
     * extra.
     */
    public String getDownloads () {
        // Converts the int count, so an unset count gives "0" and 1234 gives "1234".
        return String.valueOf(mDownloadTimes);
    }
    
    public String getLongDesc () {
        return mLongDesc;
    }
    
    public Author getAuthor () {
        return mAuthor;
    }
    
    /**
     * Null until comments are set; only the detail answer carries them.
     */
    public ArrayList<Comment> getComment () {
        return mComment;
    }
    
    public int getStatus () {
        // Stays -1 when never set; GeneralUtil's first-state lookup sends -1, 2 and 3 alike to the
        // price or paid label, and only 0, 1 and 4 get a label of their own.
        return mStatus;
    }
    
    public boolean getIsPaid () {
        return mIsPaid;
    }
}
