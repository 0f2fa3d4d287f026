package com.zendelix.apps.vds_common_library;

/**
 * Table and column names for the messages database, shared so every user refers to the same
 * columns.
 */
public final class MessageContract {

	public static final String DB_NAME = "Messages.db";
	public static final String TABLE_NAME="messages";

	// to define column names for sqlite db if required somewhere else then put it in a final static String
	public static final String ID="_id";
    public static final String OBJECT_ID="object_id";
    public static final String READ="read";
    public static final String SAVED="saved";
	public static final String DIRECTION="direction";
	public static final String TYPE="type"; 
	public static final String TEXT="text";
    public static final String DISPLAY_NAME="display_name";
    public static final String TIMESTAMP="timestamp";
    /**
     * Refers to a row of the message_files table.
     */
    public static final String FILE_ROW_ID="file_row_id";
}
