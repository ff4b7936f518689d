/*
 * Mutable record of a uid, a boolean status, a sid and the sid's assign time, filled by the full
 * constructor or by setters and read back through getters with no checks or conversions.
 */
package com.alvonor.mobile.appstore;

public class User {
    private String mUid;
    private boolean mStatus;
    private String mSid;
    private long mSidAssignTime = 0;
    
    public User (String uid, boolean status, String sid, long sidAssignTime) {
        mUid = uid;
        mStatus = status;
        mSid = sid;
        mSidAssignTime = sidAssignTime;
    }
    
    public User () {
        // The no-argument form starts with empty strings, status false and an assign time of zero.
        this("", false, "", 0);
    }
    
    public void setUid (String uid) {
        mUid = uid;
    }
    
    public void setStatus (boolean status) {
        mStatus = status;
    }
    
    public void setSid (String sid) {
        mSid = sid;
    }
    
    public void setSidAssignTime (long sidAssignTime) {
        mSidAssignTime = sidAssignTime;
    }
    
    public String getUid () {
        return mUid;
    }
    
    public boolean getStatus () {
        return mStatus;
    }
    
    public String getSid () {
        return mSid;
    }
    
    public long getSidAssignTime () {
        return mSidAssignTime;
    }
}
