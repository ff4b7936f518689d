/*
 * Defines the contract shared by the provider and its clients: the authority, the content URIs,
 * the MIME types and the column names of the apps and sub-category tables. The nested classes only
 * hold constants and cannot be instantiated.
 */
package com.alvonor.mobile.appstore.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The AppStore provider stores information of all APPs in database
 * 
 */

public class MotoAppStore {
    /**
     * Used to build both CONTENT_URIs and the URI patterns the provider's matcher accepts.
     */
    public static final String AUTHORITY = "motoappstore";

    // This class cannot be instantiated
    private MotoAppStore() {
    }

    /**
     * Apps table
     */
    public static final class Apps implements BaseColumns {
        // This class cannot be instantiated
        private Apps() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/apps");

        /**
         * Returned by the provider's getType, the dir type for the collection URI and the item
         * type for a row URI.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.provider.motoappstore.app";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.provider.motoappstore.app";
        /**
         * Used by the provider's query when the caller gives no sort order; it puts the highest
         * _id first.
         */
        public static final String DEFAULT_SORT_ORDER = "_id DESC";
        public static final String ASC_SORT_ORDER = "_id ASC";
        public static final String PID = "pid";
        public static final String NAME = "name";
        public static final String FILE_NAME = "file_name";
        public static final String LOGO_URL = "logo_url";
        public static final String RATE = "rate";
        public static final String PRICE = "price";
        public static final String SLOGAN = "slogan";
        public static final String LOCAL_PATH = "local_path";
        public static final String PACKAGE_NAME = "package_name";
        /**
         * This column and the two size columns are stored as INTEGER.
         */
        public static final String DOWNLOAD_STATUS = "download_status";
        public static final String DOWNLOADED_SIZE = "downloaded_size";
        public static final String FILE_SIZE = "file_size";
        public static final String APP_VERSION = "app_version";
        public static final String VERSION = "version";
        public static final String APP_DOWNLOAD_ID = "app_download_id";
    }

    /**
     * SubCategory table
     */
    public static final class SubCategory implements BaseColumns {
        // This class cannot be instantiated
        private SubCategory() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/subcate");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.provider.motoappstore.subcate";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.provider.motoappstore.subcate";

        public static final String DEFAULT_SORT_ORDER = "_id DESC";
        public static final String ASC_SORT_ORDER = "_id ASC";

        public static final String SCID = "scid";
        /**
         * The column names are icon_url and icon_path, which differ from the constant names.
         */
        public static final String SUB_CATE_ICON_URL = "icon_url";
        public static final String SUB_CATE_ICON_LOCAL_PATH = "icon_path";
        public static final String LOAD_NAME = "load_name";
    }
}
