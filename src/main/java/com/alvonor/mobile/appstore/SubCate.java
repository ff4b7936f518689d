/*
 * Mutable holder for four strings, set together by the full constructor or one at a time by
 * setters and returned unchanged by getters; no field is checked or derived.
 */
package com.alvonor.mobile.appstore;

public class SubCate {
    /**
     * These null initializers are always overwritten by a constructor, so fields hold null only if
     * null is passed in.
     */
    private String mCateInternal = null;
    private String mCateName = null;
    private String mCateIconUrl = null;
    private String mCateIconFilePath = null;
    
    public SubCate(String cateInternal, String cateName, String cateIconUrl,
            String cateIconFilePath) {
        mCateInternal = cateInternal;
        mCateName = cateName;
        mCateIconUrl = cateIconUrl;
        mCateIconFilePath = cateIconFilePath;
    }
    
    public SubCate() {
        // Every field starts as an empty string rather than null.
        this("", "", "", "");
    }
    
    public void setCateInternal (String cateInternal) {
        mCateInternal = cateInternal;
    }
    
    public void setCateName (String cateName) {
        mCateName = cateName;
    }
    
    public void setCateIconUrl (String cateIconUrl) {
        mCateIconUrl = cateIconUrl;
    }
    
    public void setCateIconFilePath (String cateIconFilePath) {
        mCateIconFilePath = cateIconFilePath;
    }
    
    public String getCateInternal () {
        return mCateInternal;
    }
    
    public String getCateName () {
        return mCateName;
    }
    
    public String getCateIconUrl () {
        return mCateIconUrl;
    }
    
    public String getCateIconFilePath () {
        return mCateIconFilePath;
    }
    
}
