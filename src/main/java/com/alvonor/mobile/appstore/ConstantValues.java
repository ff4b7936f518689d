package com.alvonor.mobile.appstore;

/**
 * Protocol numbers, the request keys of each protocol, the category and sort
 * values sent to the store server, and the flags shared by the screens and
 * the service.
 */
public class ConstantValues {
    
    /** The "proto" value of each request, by the builder that sends it. */
    public static final String[] PROTONUM = {"1", "2", "3", "17", "5", "6", "7",
            "8", "9", "10", "11", "12", "13", "14", "15", "16", "18", "20", "30",
            "19", "21"};
    
    public static final String[] PROTO1_KEY = {"proto", "imsi", "imei",
            "clientver", "pn", "screen", "vc"};
    public static final String[] PROTO2_KEY = {"proto", "uid", "clientver",
            "sid", "pn", "screen", "vc"};
    public static final String[] PROTO3_KEY = {"proto", "uid", "loadcat",
            "paging", "numperpage", "pageno", "sort", "sid", "pn", "screen", "vc"};
    public static final String[] PROTO5_KEY = {"proto", "uid", "pid", "sid",
            "pn", "screen", "vc"};
    public static final String[] PROTO6_KEY = {"proto", "uid", "pid",
            "numperpage", "paging", "pageno", "sort", "sid", "vc"};
    public static final String[] PROTO7_KEY = {"proto", "uid", "pid", "sid", "vc"};
    public static final String[] PROTO8_KEY = {"proto", "uid", "pid", "rate",
            "sid", "vc"};
    public static final String[] PROTO9_KEY = {"proto", "uid", "pid", "imei",
            "range", "sid", "pn", "screen", "vc"};
    public static final String[] PROTO10_KEY = {"proto", "uid", "load", "sid",
            "pn", "screen", "vc"};
    public static final String[] PROTO11_KEY = {"proto", "uid", "pid", "imei",
            "downloadid", "sid", "pn", "screen", "status", "vc"};
    public static final String[] PROTO12_KEY = {"proto", "uid", "pid", "imei",
            "sid", "pn", "screen", "vc"};
    public static final String[] PROTO13_KEY = {"proto", "uid", "pid", "imei",
            "sid", "pn", "screen", "comment", "vc"};
    public static final String[] PROTO14_KEY = {"proto", "uid", "imei", "sid",
            "pn", "screen", "vc"};
    public static final String[] PROTO15_KEY = {"proto", "pid", "uid", "imei",
            "sid", "pn", "screen", "vc"};
    public static final String[] PROTO16_KEY = {"proto", "uid", "clientver",
            "sid", "pn", "screen", "vc"};
    public static final String[] PROTO17_KEY = {"proto", "uid", "paging",
            "numperpage", "pageno", "sort", "appname", "sid", "pn", "screen", "vc"};
    public static final String[] PROTO18_KEY = {"proto", "packagename", "vc"};
    public static final String[] PROTO20_KEY = {"proto", "uid", "pid", "imei",
            "range", "sid", "pn", "screen", "forcevalidate", "spcode",
            "spcontent", "sendtime", "", "vc"};
    public static final String[] PROTO30_KEY = {"proto", "uid", "paging",
            "numperpage", "pageno", "sort", "sid", "paytype", "pn", "screen", "vc"};
    public static final String[] PROTO21_KEY = {"proto", "uid", "loadcat",
            "paging", "numperpage", "pageno", "packages", "sid", "pn", "screen", "vc"};
    
    /**
     * The category keys: all apps, business, fun, games, tools, then the
     * download and ranking items of the top bar.
     */
    public static final String[] LOAD_TYPE = {"allAppCat", "business", "fun",
            "games", "tools", "download", "ranking"};
    
    /** By upload time, by downloads, the paid apps, the free apps. */
    public static final String[] SORT_TYPE = {"uptime", "hot", "practical",
            "favorite"};
    
    public static boolean isExit = false;
    public static boolean isDownloading = false;
    public static boolean isUpdateChecked = false;
    
    /** The pay way of the last download path answer, "SMS" for an SMS payment. */
    public static String paywayValue = "";
    public static String forcevalidate = "";
    public static String spcode = "";
    public static String spcontent = "";
    public static String sendtime = "";
}
