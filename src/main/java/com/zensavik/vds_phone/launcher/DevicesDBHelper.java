/*
 * Defines the device.db schema, a single device table, which the content provider opens through
 * getWritableDatabase. Both onCreate and onUpgrade drop and recreate that table, so any change of
 * schema version discards all stored devices.
 */
package com.zensavik.vds_phone.launcher;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DevicesDBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DevicesDBHelper";

    private static final String DATABASE_NAME = "device.db";
    private static final String DEVICE_TABLE_NAME = "device";
    private static final String FILTER_TABLE_NAME = "filter";

    private static DevicesDBHelper gInstance;

    /**
     * The column order follows the format arguments. row_id is the autoincrement key, type holds
     * DeviceType ordinals, subtype and version may be null, and every other column is NOT NULL,
     * which is why the insert helpers store empty strings rather than leave values out.
     */
    static protected final String	SQL_CREATE_DEVICE_TABLE = String.format(
            "CREATE TABLE '%s' (" +
            "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "%s TEXT NOT NULL, " +
            "%s INTEGER NOT NULL, " +
            "%s TEXT, " +
            "%s TEXT, " +
            "%s TEXT NOT NULL, " +
            "%s TEXT NOT NULL, " +
            "%s TEXT NOT NULL, " +
            "%s TEXT NOT NULL, " +
            "%s INTEGER NOT NULL, " +
            "%s INTEGER NOT NULL" +
			");",
			DEVICE_TABLE_NAME,
			"row_id",
			"object_id",
			"type",
			"subtype",
			"version",
			"sipuri",
			"description",
            "display_name",
            "avatar",
            "is_connected",
            "is_configured"
	);
    static protected final String	SQL_DROP_DEVICE_TABLE = String.format(
            "DROP TABLE IF EXISTS '%s'",
            DEVICE_TABLE_NAME
    );

    /**
     * Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade the next time the
     * database is opened.
     */
    public DevicesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Dropping first lets the create succeed even if a device table already exists. An
     * SQLException here is only printed, not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            Log.i(TAG, "[onCreate] using database '" + db.getPath() + "'");

            Log.i(TAG, "[onCreate] drop table 'device'");
            db.execSQL(SQL_DROP_DEVICE_TABLE);
            Log.i(TAG, "[onCreate] create table 'device'");
            db.execSQL(SQL_CREATE_DEVICE_TABLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "[onUpgrade] upgrade database");
        db.execSQL(SQL_DROP_DEVICE_TABLE);
        db.execSQL(SQL_CREATE_DEVICE_TABLE);
    }
}
