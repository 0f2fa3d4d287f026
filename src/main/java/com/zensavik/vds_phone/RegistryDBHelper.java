/*
 * Keeps the call history in the "registry" table of registry.db, one row per call, behind a
 * process-wide singleton built from the application context. Each public method opens the writable
 * database and runs one insert, update, delete or query. Failures are logged and swallowed, and
 * methods that return a value give 0 or null. Every deletion path first runs
 * deleteAvatarFilesIfNeeded with the same WHERE clause and arguments, because avatar paths must be
 * read before the rows are gone. A schema version change drops the table and all history.
 */
package com.zensavik.vds_phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class RegistryDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "registry.db";
    /**
     * Raising this number makes onUpgrade wipe every row and its camera-shot images rather than
     * migrate them.
     */
    private static final int DATABASE_VERSION = 2;
    // when data version changes we'll get onUpgrade notification

    public class Result implements Closeable {

        /**
         * Pairs a cursor with the database it came from; close() closes only the cursor and leaves
         * db open for the helper's other callers.
         */
        public SQLiteDatabase db = null;
        public Cursor cur = null;

        public Result() {
            this.db = null;
            this.cur = null;
        }

        public Result(SQLiteDatabase database, Cursor cursor) {
            this.db = database;
            this.cur = cursor;
        }

        @Override
        public void close() throws IOException {
            if (cur != null) {
                this.cur.close();
            }
        }
    }

    /**
     * Trimming starts above 120 rows and removes 20 more than the excess, so the table drops back
     * to 100 and can take 20 inserts before the next trim.
     */
    private static final int MAX_ENTRIES = 120;
    private static final int DELETE_ENTRIES_BLOCK = 20;

    private static final String TAG = "RegistryDBHelper";

    private static final String REGISTRY_TABLE_NAME = "registry";
    private static final String REGISTRY_ID = "id";
    private static final String REGISTRY_CONTACT_ID = "contact_id";
    private static final String REGISTRY_CALL_DIRECTION = "call_direction";
    private static final String REGISTRY_CALL_STATUS = "call_status";
    private static final String REGISTRY_TIMESTAMP = "timestamp";
    private static final String REGISTRY_SIPADDRESS = "sip_address";
    private static final String REGISTRY_DISPLAY_NAME = "display_name";
    private static final String REGISTRY_AVATAR = "avatar";

    private static RegistryDBHelper sInstance;

    private Context mContext;

    /**
     * Synchronized so concurrent first calls create only one helper; it keeps the application
     * context because it outlives any single Activity.
     */
    public static synchronized RegistryDBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RegistryDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private RegistryDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
        Log.i(TAG, "New RegistryDBHelper!");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.i(TAG, "onOpen");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");

        try {
            // MessageFormat fills {0} to {8} with the column constants. The type name LONG gets
            // NUMERIC affinity in SQLite, so integer timestamps are stored as integers, and four
            // of the TEXT columns reject NULL. A failure here is only printed, leaving no table,
            // so later calls log their own errors.
            db.execSQL(MessageFormat.format(
                    "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL, {3} INTEGER, {4} INTEGER, {5} LONG, {6} TEXT NOT NULL, {7} TEXT NOT NULL, {8} TEXT NOT NULL);",
                    REGISTRY_TABLE_NAME, REGISTRY_ID, REGISTRY_CONTACT_ID, REGISTRY_CALL_DIRECTION, REGISTRY_CALL_STATUS, REGISTRY_TIMESTAMP, REGISTRY_SIPADDRESS, REGISTRY_DISPLAY_NAME, REGISTRY_AVATAR));

        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);

        // A null WHERE selects every row, so all camera-shot avatars are removed before the table
        // is dropped.
        deleteAvatarFilesIfNeeded(db, null, null);

        db.execSQL("DROP TABLE IF EXISTS " + REGISTRY_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Stores callStatus by ordinal, which CallStatus.fromInt turns back into the enum. A null in
     * any NOT NULL column makes insertOrThrow throw, and the row is skipped with only a log line.
     * No trimming happens here; deleteExceedingRows does that.
     */
    public void addRow(final String contactId, final int callDirection, final RegistryInfo.CallStatus callStatus, final long timestamp, final String sipAddress, final String displayName, final String avatar) {
        Log.i(TAG, String.format("[addRow] values: contact_id: '%s', call_direction: %d, call_status: %d, timestamp: %d, sip_address: '%s', display_name: '%s', avatar: '%s'", contactId, callDirection, callStatus.ordinal(), timestamp, sipAddress, displayName, avatar));

        try {
            Log.i(TAG, "-------------------------------------");
            SQLiteDatabase db = getWritableDatabase();
            Log.i(TAG, "-------------------------------------");

            ContentValues contentValues = new ContentValues();
            contentValues.put(REGISTRY_CONTACT_ID, contactId);
            contentValues.put(REGISTRY_CALL_DIRECTION, callDirection);
            contentValues.put(REGISTRY_CALL_STATUS, callStatus.ordinal());
            contentValues.put(REGISTRY_TIMESTAMP, timestamp);
            contentValues.put(REGISTRY_SIPADDRESS, sipAddress);
            contentValues.put(REGISTRY_DISPLAY_NAME, displayName);
            contentValues.put(REGISTRY_AVATAR, avatar);

            db.insertOrThrow(REGISTRY_TABLE_NAME, null, contentValues);
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error opening database: " + ex.getMessage());
        } catch (SQLException ex) {
            Log.e(TAG, "Error adding row: " + ex.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "(addRow) we got an exception: " + e.getMessage());
        }
    }

    public int deleteExceedingRows() {
        String where = null;
        int delCount = 0;

        try {
            SQLiteDatabase db = getWritableDatabase();
            final long numberOfRows = DatabaseUtils.queryNumEntries(db, REGISTRY_TABLE_NAME);

            Log.d(TAG, "deleteExceedingRows: registry has " + numberOfRows + " rows");
            // With 125 rows the LIMIT is 125 - 120 + 20 = 25, so the 25 oldest rows by timestamp
            // are deleted and 100 remain.
            if (numberOfRows > MAX_ENTRIES) {
                Log.d(TAG, "Delete items exceeding max entry count");
                where = "id IN (SELECT id FROM registry ORDER BY timestamp ASC LIMIT " + (numberOfRows - MAX_ENTRIES + DELETE_ENTRIES_BLOCK) + ")";

                // delete avatar files in "CallCameraShot" folder
                deleteAvatarFilesIfNeeded(db, where, null);

                delCount = db.delete(REGISTRY_TABLE_NAME, where, null);
                Log.d(TAG, "deleteExceedingRows: deleted " + delCount + " rows from registry.");
            }
        } catch (Exception ex) {
            Log.e(TAG, "deleteExceedingRows: " + ex.getMessage());
        }

        return delCount;
    }

    /**
     * Removes rows matching contact, direction and exact timestamp and returns how many went, or 0
     * on any error.
     */
    public int deleteRow(final String contactID, final int callDirection, final long timestamp) {
        int delCount = 0;

        try {
            SQLiteDatabase db = getWritableDatabase();
            String where = REGISTRY_CONTACT_ID + "=? AND " + REGISTRY_CALL_DIRECTION + "=? AND " + REGISTRY_TIMESTAMP + "=?";
            String[] whereArgs = new String[]{String.valueOf(contactID), String.valueOf(callDirection), String.valueOf(timestamp)};

            // delete avatar files in "CallCameraShot" folder
            deleteAvatarFilesIfNeeded(db, where, whereArgs);

            delCount = db.delete(REGISTRY_TABLE_NAME, where, whereArgs);
        } catch (Exception ex) {
            Log.e(TAG, "(deleteRow) we got an exception: " + ex.getMessage());
        }

        return delCount;
    }

    public void deleteFirstRow() {
        try {
            SQLiteDatabase db = getWritableDatabase();

            // Autoincrement ids only grow, so MIN(id) is the earliest inserted row; on an empty
            // table the subquery is NULL and nothing is deleted.
            String where = REGISTRY_ID + " = (SELECT MIN(" + REGISTRY_ID + ") FROM " + REGISTRY_TABLE_NAME + ")";

            // delete avatar files in "CallCameraShot" folder
            deleteAvatarFilesIfNeeded(db, where, null);

            db.delete(REGISTRY_TABLE_NAME, where, null);
        } catch (Exception ex) {
            Log.e(TAG, "(deleteFirstRow) we got an exception: " + ex.getMessage());
        }
    }

    /**
     * Deletes every entry of one contact together with its camera-shot avatar files.
     */
    public void deleteContactRows(final String contactId) {

        try {
            SQLiteDatabase db = getWritableDatabase();
            String where = REGISTRY_CONTACT_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(contactId)};

            // delete avatar files in "CallCameraShot" folder
            deleteAvatarFilesIfNeeded(db, where, whereArgs);

            db.delete(REGISTRY_TABLE_NAME, where, whereArgs);
        } catch (Exception ex) {
            Log.e(TAG, "(deleteContactRows) we got an exception: " + ex.getMessage());
        }
    }

    public void updateRowID(final String contactID, final String sipAddress, final String displayName) {

        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues args = new ContentValues();
            args.put(REGISTRY_CONTACT_ID, contactID);

            String where = String.format("%s=? AND %s=?", REGISTRY_SIPADDRESS, REGISTRY_DISPLAY_NAME);
            // Rewrites contact_id on every row whose sip_address and display_name both match
            // exactly; rows that differ in either field keep their old id.
            db.update(REGISTRY_TABLE_NAME, args, where, new String[]{String.valueOf(sipAddress), String.valueOf(displayName)});
        } catch (Exception e) {
            Log.e(TAG, "(updateRowID) we got an exception: " + e.getMessage());
        }
    }

    public void updateRows(final String contactId, final String sipAddress, final String displayName, final String avatarUri) {

        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues args = new ContentValues();
            args.put(REGISTRY_SIPADDRESS, sipAddress);
            args.put(REGISTRY_DISPLAY_NAME, displayName);
            args.put(REGISTRY_AVATAR, avatarUri);

            String where = REGISTRY_CONTACT_ID + "=?";

            // Overwrites the address, name and avatar on all of a contact's rows at once;
            // contact_id is the key here and stays unchanged.
            db.update(REGISTRY_TABLE_NAME, args, where, new String[]{String.valueOf(contactId)});
        } catch (Exception e) {
            Log.e(TAG, "(updateRows) we got an exception: " + e.getMessage());
        }
    }

    public void updateRowAvatar(final String rowContactId, final long rowTimestamp, final String avatarUri) {

        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues args = new ContentValues();

            args.put(REGISTRY_AVATAR, avatarUri);

            // The timestamp is a long formatted with %d, so only digits and a sign enter the SQL
            // text; the contact id is still bound as an argument.
            String where = String.format("%s=? AND %s=%d", REGISTRY_CONTACT_ID, REGISTRY_TIMESTAMP, rowTimestamp);

            db.update(REGISTRY_TABLE_NAME, args, where, new String[]{String.valueOf(rowContactId)});
        } catch (Exception e) {
            Log.e(TAG, "(updateRowAvatar) we got an exception: " + e.getMessage());
        }
    }

    public void updateLastRowCallStatus(final String contactId, final RegistryInfo.CallStatus callStatus) {

        try {

            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(REGISTRY_CALL_STATUS, callStatus.ordinal());

            // The update applies only when the newest row in the whole table belongs to contactId;
            // if another contact's call was logged last, nothing changes.
            String where = String.format("%s=? AND %s = (SELECT MAX(%s) FROM %s)", REGISTRY_CONTACT_ID, REGISTRY_ID, REGISTRY_ID, REGISTRY_TABLE_NAME);

            db.update(REGISTRY_TABLE_NAME, cv, where, new String[]{String.valueOf(contactId)});
        } catch (Exception e) {
            Log.e(TAG, "(updateLastRowCallStatus) we got an exception: " + e.getMessage());
        }
    }

    /**
     * Returns rows newest first by id, or null when the query fails; the caller owns the cursor
     * and must close it.
     */
    public Cursor getAllRows() {
        Cursor rawSel = null;

        try {
            SQLiteDatabase db = getWritableDatabase();
            rawSel = db.rawQuery("SELECT * FROM " + REGISTRY_TABLE_NAME + " ORDER BY " + REGISTRY_ID + " DESC", null);
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error opening db: " + ex.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "Error getting rows from db: " + ex.getMessage());
        }

        return rawSel;
    }

    /**
     * Avatar files are removed while the rows can still be read, then the connection is closed and
     * the file deleted. The next getWritableDatabase recreates an empty table through onCreate.
     */
    public void deleteDatabase() {

        try {
            SQLiteDatabase db = getWritableDatabase();

            // delete avatar files in "CallCameraShot" folder
            deleteAvatarFilesIfNeeded(db, null, null);

            db.close();

            this.mContext.deleteDatabase(DATABASE_NAME);
        } catch (Exception ex) {
            Log.e(TAG, "(deleteDatabase) we got an exception: " + ex.getMessage());
        }
    }

    /**
     * Reads the avatar column of the rows chosen by where and whereArgs, or of all rows when where
     * is null. For each path containing "CallCameraShot" that exists on disk, it deletes the
     * MediaStore image entry whose DATA equals that path. A result of 0 means no entry matched and
     * is only logged, and other avatars are skipped.
     */
    private void deleteAvatarFilesIfNeeded(SQLiteDatabase db, String where, String[] whereArgs) {
        int n = 0;

        Cursor cursor = db.query(REGISTRY_TABLE_NAME, // The table to query
                new String[]{REGISTRY_AVATAR}, // The columns to return
                where, // The columns for the WHERE clause
                whereArgs, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null  // don't sort
        );

        while (cursor.moveToNext()) {
            String avatar = cursor.getString(cursor.getColumnIndex(REGISTRY_AVATAR));

            // delete avatar file
            if (avatar.contains("CallCameraShot")) {
                if (new File(avatar).exists()) {
                    n = this.mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{avatar});

                    if (n == 0)
                        Log.e(TAG, "(deleteAvatarFilesIfNeeded) could not delete avatar file " + avatar);
                }
            }
        }

        cursor.close();
    }
}
