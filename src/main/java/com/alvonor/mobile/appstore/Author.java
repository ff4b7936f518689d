package com.alvonor.mobile.appstore;

/**
 * An app's developer: id, name, web page, email and phone, as the store
 * server gives them. Setters store any value as given, null included.
 */
public class Author {
    private String mAid = null;
    private String mName = null;
    private String mUrl = null;
    private String mEmail = null;
    private String mPhone = null;
    
    public void setAid (String aid) {
        mAid = aid;
    }
    
    public void setName (String name) {
        mName = name;
    }
    
    public void setUrl (String url) {
        mUrl = url;
    }
    
    public void setEmail (String email) {
        mEmail = email;
    }
    
    public void setPhone (String phone) {
        mPhone = phone;
    }
    
    public String getName () {
        return mName;
    }
    
    public String getUrl () {
        return mUrl;
    }
    
    public String getEmail () {
        return mEmail;
    }
    
    public String getPhone () {
        return mPhone;
    }
}
