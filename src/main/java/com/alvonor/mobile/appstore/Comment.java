package com.alvonor.mobile.appstore;

/**
 * One user comment on an app: app id, user id and name, time, rating (as
 * text) and the comment text.
 */
public class Comment {
    private String mPid = null;
    private String mUid = null;
    private String mName = null;
    private String mTime = null;
    private String mRate = null;
    private String mContent = "";
    
    public void setPid (String pid) {
        mPid = pid;
    }
    
    public void setUid (String uid) {
        mUid = uid;
    }
    
    public void setName (String name) {
        mName = name;
    }
    
    public void setTime (String time) {
        mTime = time;
    }
    
    public void setRate (String rate) {
        mRate = rate;
    }
    
    public void setContent (String content) {
        mContent = content;
    }
    
    public String getTime () {
        return mTime;
    }
    
    public String getRate () {
        return mRate;
    }
    
    /**
     * Callers trim the text at once, so a missing text is given as "".
     */
    public String getContent () {
        return mContent == null ? "" : mContent;
    }
}
