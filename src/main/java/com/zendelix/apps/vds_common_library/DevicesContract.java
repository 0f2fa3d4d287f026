/*
 * Names the columns, authority and content URI used to exchange device records with a content
 * provider, kept as shared constants so readers and writers use the same strings.
 */
package com.zendelix.apps.vds_common_library;

import android.net.Uri;

public class DevicesContract {

    // Column names of the devices content provider
    public static final String TYPE = "type";
    public static final String SUBTYPE = "subtype";

    public static final String SIPURI = "sipuri";

    public static final String AVATAR = "avatar";

    public static final String ROW_ID = "row_id";
    public static final String OBJECT_ID = "object_id";
    public static final String DISPLAY_NAME = "display_name";
    public static final String DESCRIPTION = "description";
    public static final String IS_CONNECTED = "is_connected";
    public static final String IS_CONFIGURED = "is_configured";
    public static final String VERSION = "version";

    public static final String AUTHORITY = "com.zensavik.vds_phone.launcher."+
        "DevicesContentProvider";

    // create content:// style URI
    public static final Uri CONTENT_URI = 
            Uri.parse("content://" + AUTHORITY + "/device");

    /**
     * Integer values 0 and 1 for columns that store flags as ints.
     */
    public static final int FALSE = 0;
    public static final int TRUE = 1;


}
