package com.zendelix.apps.vds_common_library;

/**
 * Column names for files attached to messages.
 */
public class MessageFileContract {

	public static final String TABLE_NAME="message_files";

	// to define column names for sqlite db if required somewhere else then put it in a final static String
	public static final String ID="_id";
    public static final String URI="uri";
    /**
     * Counts messages sharing one file row.
     */
    public static final String REFERENCE_COUNT="reference_count";
    
}
