/*
 * Serves one SQLite table of known devices through a content provider. The database is opened
 * lazily through DevicesDBHelper and cached in a single field, which every operation shares and
 * locks on. The kind-specific URI paths replace the caller's selection with a fixed filter on the
 * type column, and the objectid path replaces it with a filter on object_id. Static helpers on the
 * same class read and write the table through the content resolver: the per-kind insert overloads
 * upsert a device keyed by object_id, the lookups resolve a type or a display name with fallbacks,
 * and mergeWithContacts later overlays contact names and avatars on a background thread and then
 * broadcasts a notification.
 */
package com.zensavik.vds_phone.launcher;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.CommonDefs.DeviceType;
import com.zendelix.apps.vds_common_library.ContactInfo;
import com.zendelix.apps.vds_common_library.ContactManager;
import com.zendelix.apps.vds_common_library.Controller;
import com.zendelix.apps.vds_common_library.Desktop;
import com.zendelix.apps.vds_common_library.DevicesContract;
import com.zendelix.apps.vds_common_library.ExtraDevice;
import com.zendelix.apps.vds_common_library.PowerSupply;
import com.zendelix.apps.vds_common_library.Ringbell;

import java.io.File;

public class DevicesContentProvider extends ContentProvider {

    private static final String TAG = "DevicesContentProvider";

    private static final String DEVICE_TABLE_NAME = "device";
    /**
     * The MATCH_* codes are only compared with each other inside this class, so they need only be
     * distinct from one another and from UriMatcher.NO_MATCH (-1).
     */
    private static final int MATCH_ALL = 28;
    private static final int MATCH_CONTROLLERS = 30;
    private static final int MATCH_CONTACTS = 32;
    private static final int MATCH_DESKTOP = 35;
    private static final int MATCH_RINGBELLS = 40;
    private static final int MATCH_POWERSUPPLY = 50;
    private static final int MATCH_BY_OBJECTID = 55;
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * wildcard in the objectid path accepts any single segment, which delete and update
        // read back with getLastPathSegment; an unregistered path matches NO_MATCH and lands in
        // each switch's default branch.
        mUriMatcher.addURI("com.zensavik.vds_phone.launcher.DevicesContentProvider", DEVICE_TABLE_NAME, MATCH_ALL);
        mUriMatcher.addURI("com.zensavik.vds_phone.launcher.DevicesContentProvider", DEVICE_TABLE_NAME + "/objectid/*", MATCH_BY_OBJECTID);
        mUriMatcher.addURI("com.zensavik.vds_phone.launcher.DevicesContentProvider", DEVICE_TABLE_NAME + "/desktops", MATCH_DESKTOP);
        mUriMatcher.addURI("com.zensavik.vds_phone.launcher.DevicesContentProvider", DEVICE_TABLE_NAME + "/controllers", MATCH_CONTROLLERS);
        mUriMatcher.addURI("com.zensavik.vds_phone.launcher.DevicesContentProvider", DEVICE_TABLE_NAME + "/contacts", MATCH_CONTACTS);
        mUriMatcher.addURI("com.zensavik.vds_phone.launcher.DevicesContentProvider", DEVICE_TABLE_NAME + "/ringbells", MATCH_RINGBELLS);
        mUriMatcher.addURI("com.zensavik.vds_phone.launcher.DevicesContentProvider", DEVICE_TABLE_NAME + "/powersupply", MATCH_POWERSUPPLY);
    }

    private DevicesDBHelper mDBHelper;
    /**
     * Opened by whichever operation runs first and reused after that; it also serves as the lock
     * that serializes access from the threads the provider is called on.
     */
    private SQLiteDatabase db;

    /**
     * For the kind-specific and objectid paths, any selection the caller passed is discarded and
     * replaced. With the plain table path, a null selection removes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete Uri: " + uri + ", arg1: " + selection);
        String table_name = DEVICE_TABLE_NAME;
        String where = selection;
        String[] where_args = selectionArgs;
        int match = mUriMatcher.match(uri);
        switch (match) {
            // The type column holds DeviceType ordinals written as ints by the insert helpers, so
            // each filter compares against the ordinal as a string argument; reordering DeviceType
            // would change what stored rows mean.
            case MATCH_CONTROLLERS:
                // only controllers: all controllers devices
                where = new String("type = ? OR type = ?");
                where_args = new String[2];
                where_args[0] = String.valueOf(DeviceType.DT_CONTROLLER_INTERNAL.ordinal());
                where_args[1] = String.valueOf(DeviceType.DT_CONTROLLER_EXTERNAL.ordinal());
                break;
            case MATCH_DESKTOP:
                // only desktops: all desktops devices
                where = new String("type = ? ");
                where_args = new String[1];
                where_args[0] = String.valueOf(DeviceType.DT_DESKTOP.ordinal());
                break;
            case MATCH_CONTACTS:
                // contacts: internal and external controllers and extra devices, desktops are not included
                where = new String("type = ? OR type = ? OR type = ?");
                where_args = new String[3];
                where_args[0] = String.valueOf(DeviceType.DT_CONTROLLER_INTERNAL.ordinal());
                where_args[1] = String.valueOf(DeviceType.DT_CONTROLLER_EXTERNAL.ordinal());
                where_args[2] = String.valueOf(DeviceType.DT_EXTRA_DEVICE.ordinal());
                break;
            case MATCH_RINGBELLS:
                // only ringbells: all ringbells
                where = new String("type = ?");
                where_args = new String[1];
                where_args[0] = String.valueOf(DeviceType.DT_RINGBELL.ordinal());
                break;
            case MATCH_POWERSUPPLY:
                // only powersupply: device type is DT_POWER_SUPPLY_UNIT
                where = new String("type = ?");
                where_args = new String[1];
                where_args[0] = String.valueOf(DeviceType.DT_POWER_SUPPLY_UNIT.ordinal());
                break;
            case MATCH_ALL:
                // everything: the given selection is used as is
                Log.d(TAG, "Deleting all devices");
                break;
            // Example: device/objectid/ABC12 gives the clause "object_id=?" with the argument
            // "ABC12".
            case MATCH_BY_OBJECTID:
                where = "object_id=?";
                where_args = new String[1];
                where_args[0] = uri.getLastPathSegment();
                break;
            // An unmatched URI is only logged here; the delete still runs with the caller's own
            // selection and arguments.
            default:
                Log.e(TAG, "[delete] bad match, switch default");
                break;
        }
        Log.i(TAG, "delete final args:");
        Log.i(TAG, "  table_name: " + table_name);
        Log.i(TAG, "        arg1: " + where);
        Log.i(TAG, "        arg2: " + where_args);

        // The first getWritableDatabase call on a new file makes SQLiteOpenHelper run
        // DevicesDBHelper.onCreate, which builds the table.
        if (db == null) {
            db = mDBHelper.getWritableDatabase();
        }
        synchronized (db) {
            // Returns the number of rows removed.
            return db.delete(table_name, where, where_args);
        }
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes to the device table whatever the path is. Returns the given URI with the new row id
     * appended, for example .../device plus row 7 gives .../device/7. Returns null when
     * SQLiteDatabase.insert reports failure with -1, such as when a NOT NULL column is missing
     * from the values.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowID;
        Uri _uri = null;
        String table_name = DEVICE_TABLE_NAME;
        String nullColumnHack = null;

        if (db == null) {
            db = mDBHelper.getWritableDatabase();
        }

        mUriMatcher.match(uri);

        synchronized (db) {
            rowID = db.insert(table_name, nullColumnHack, initialValues);
        }

        if (rowID < 0) {
            return null;
        } else {
            _uri = ContentUris.withAppendedId(uri, rowID);
        }

        return _uri;
    }

    /**
     * Only builds the helper and opens no database file here, so creating the provider stays cheap
     * and the first real operation pays the cost of opening.
     */
    @Override
    public boolean onCreate() {
        Log.i(TAG, "[onCreate] Create device content provider");

        mDBHelper = new DevicesDBHelper(this.getContext());

        return true;
    }

    /**
     * Uses the same type filters as delete for the kind-specific paths; any path without a case
     * here keeps the caller's selection and arguments unchanged.
     */
    @Override
    public Cursor query(
            Uri uri, String[] query_projection, String query_selection,
            String[] query_selectionArgs, String query_sortOrder) {
        Log.i(TAG, "[query] uri: '" + uri.toString() + "' for db=" + db);

        String table_name = DEVICE_TABLE_NAME;
        String query_groupBy = null;
        String query_having = null;
        String where = query_selection;
        String[] where_args = query_selectionArgs;

        switch (mUriMatcher.match(uri)) {
            case MATCH_CONTROLLERS:
                where = new String("type = ? OR type = ?");
                where_args = new String[2];
                where_args[0] = String.valueOf(DeviceType.DT_CONTROLLER_INTERNAL.ordinal());
                where_args[1] = String.valueOf(DeviceType.DT_CONTROLLER_EXTERNAL.ordinal());
                break;
            case MATCH_DESKTOP:
                // only desktops: all desktops devices
                where = new String("type = ? ");
                where_args = new String[1];
                where_args[0] = String.valueOf(DeviceType.DT_DESKTOP.ordinal());
                break;
            case MATCH_CONTACTS:
                // contacts: internal and external controllers and extra devices, desktops are not included
                where = new String("type = ? OR type = ? OR type = ?");
                where_args = new String[3];
                where_args[0] = String.valueOf(DeviceType.DT_CONTROLLER_INTERNAL.ordinal());
                where_args[1] = String.valueOf(DeviceType.DT_CONTROLLER_EXTERNAL.ordinal());
                where_args[2] = String.valueOf(DeviceType.DT_EXTRA_DEVICE.ordinal());
                break;
            case MATCH_RINGBELLS:
                where = new String("type = ?");
                where_args = new String[1];
                where_args[0] = String.valueOf(DeviceType.DT_RINGBELL.ordinal());
                break;
            case MATCH_POWERSUPPLY:
                where = new String("type = ?");
                where_args = new String[1];
                where_args[0] = String.valueOf(DeviceType.DT_POWER_SUPPLY_UNIT.ordinal());
                break;
            default:
                Log.e(TAG, "[query] bad match, switch default!");
                break;
        }

        if (db == null) {
            db = mDBHelper.getWritableDatabase();
        }

        // The lock is released as soon as the cursor is returned, so the caller's later reads from
        // that cursor are not covered by it.
        synchronized (db) {
            return db.query(table_name, query_projection, where, where_args, query_groupBy, query_having, query_sortOrder);
        }
    }

    /**
     * Only the objectid path overrides the selection; for example, device/objectid/ABC12 updates
     * the rows whose object_id is "ABC12". Every other URI updates with the caller's selection.
     * The returned row count is what the insert helpers use to decide whether to insert.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Log.d(TAG, "update called with uri: " + uri);

        int rows_updated = 0;

        String table_name = DEVICE_TABLE_NAME;
        String where = selection;
        String[] where_args = selectionArgs;

        if (mUriMatcher.match(uri) == MATCH_BY_OBJECTID) {
            where = "object_id=?";
            where_args = new String[1];
            where_args[0] = uri.getLastPathSegment();
        }

        if (db == null) {
            db = mDBHelper.getWritableDatabase();
        }

        synchronized (db) {
            rows_updated = db.update(table_name, contentValues, where, where_args);
        }

        return rows_updated;
    }

    //----------------------------------------------------
    // static helpers
    public static DeviceType getDeviceType(Context context, String obid) {
        // Reads the type column of the first row with this object id and maps that ordinal back
        // through DeviceType.values(); if several rows share the id, only the first is used.
        DeviceType device_type = null;

        String[] selection_args = new String[1];
        selection_args[0] = obid;
        String selection = "object_id = ?";

        Cursor cur_device = context.getContentResolver().query(
                DevicesContract.CONTENT_URI,
                null,
                selection,
                selection_args,
                null
        );

        if (cur_device != null) {
            if (cur_device.getCount() > 0) {
                cur_device.moveToFirst();
                int ordinal = cur_device.getInt(cur_device.getColumnIndex("type"));
                Log.i(TAG, "[getDeviceType] ordinal type: " + ordinal);
                device_type = DeviceType.values()[ordinal];
            }
            cur_device.close();
        }

        // When no row is found or no cursor comes back, the id prefix decides. An id starting with
        // "99" gives DT_DESKTOP, one starting with "B498" or "B46698" gives DT_RINGBELL, and
        // anything else gives DT_CONTROLLER_EXTERNAL, so the method never returns null.
        if (device_type == null) {
            // fallback:
            Log.w(TAG, "[getDeviceType] result is NULL, try using objectId prefix!");
            if (obid.startsWith("99")) {
                device_type = DeviceType.DT_DESKTOP;
            } else if (obid.startsWith("B498") || obid.startsWith("B46698")) {
                device_type = DeviceType.DT_RINGBELL;
            } else {
                device_type = DeviceType.DT_CONTROLLER_EXTERNAL;
            }
        }

        Log.i(TAG, "[getDeviceType] result: " + device_type);
        return device_type;
    }

    /**
     * Chooses the name to show. A non-empty display_name that differs from the object id wins,
     * then a non-empty description, then the object id itself. Example: description "Hall" with
     * display_name "" gives "Hall"; a display_name equal to the id also gives "Hall".
     */
    public static String getDeviceDisplayName(Context context, String objectId) {
        String device_name = null;

        String[] selection_args = new String[1];
        selection_args[0] = objectId;
        String selection = "object_id = ?";

        Cursor cur_device = context.getContentResolver().query(
                DevicesContract.CONTENT_URI,
                null,
                selection,
                selection_args,
                null
        );

        if (cur_device != null) {
            if (cur_device.getCount() > 0) {
                cur_device.moveToFirst();
                String descr = cur_device.getString(cur_device.getColumnIndex("description"));
                String display_name = cur_device.getString(cur_device.getColumnIndex("display_name"));
                if (descr != null && descr.isEmpty() == false) {
                    device_name = descr;
                }
                // A display_name equal to the id counts as absent, so it cannot hide a real
                // description.
                if (display_name != null && display_name.isEmpty() == false
                        && display_name.contentEquals(objectId) == false) {
                    device_name = display_name;
                }
            }
            cur_device.close();
        }
        if (device_name == null) {
            device_name = objectId;
        }

        return device_name;
    }

    /**
     * Upserts a desktop keyed by object_id: it updates first and inserts only when no row matched,
     * so repeated calls for the same id keep a single row. Each call resets display_name to empty
     * and sets the avatar from the local file, so names merged from contacts are cleared until
     * mergeWithContacts runs again.
     */
    public static void insert(Context context, Desktop desktop) {
        Log.i(TAG, "[insert] Insert new Desktop with sipUri=" + desktop.sipUri);
        ContentValues values = new ContentValues();
        values.put("object_id", desktop.id);
        values.put("type", DeviceType.DT_DESKTOP.ordinal());
        values.put("subtype", desktop.subtype);
        values.put("version", desktop.version);
        values.put("sipuri", desktop.sipUri);
        values.put("description", desktop.description);
        values.put("display_name", "");
        // check avatar availability:
        File imageFileAvatar = new File(context.getFilesDir(), desktop.id + "-AVATAR.png");
        if (imageFileAvatar.exists()) {
            values.put("avatar", imageFileAvatar.getAbsolutePath());
        } else {
            values.put("avatar", "");
        }
        // A zero flag maps to DevicesContract.FALSE and any non-zero value to
        // DevicesContract.TRUE.
        values.put("is_connected", (desktop.isConnected == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);
        values.put("is_configured", (desktop.isConfigurationValid == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);

        String[] whereArgs = new String[1];
        whereArgs[0] = desktop.id;
        ContentResolver cResolver = context.getContentResolver();
        int rows_affected = cResolver.update(DevicesContract.CONTENT_URI, values, "object_id= ?", whereArgs);
        // The update returns the number of rows matched, so 0 means no device with this id is
        // stored yet.
        if (rows_affected < 1) {
            cResolver.insert(DevicesContract.CONTENT_URI, values);
        }
    }

    /**
     * Uses the same upsert as the desktop overload, but every controller is stored as
     * DT_CONTROLLER_EXTERNAL; this path never writes DT_CONTROLLER_INTERNAL rows.
     */
    public static void insert(Context context, Controller controller) {
        Log.i(TAG, "[insert] Insert new Controller with sipUri=" + controller.sipUri);
        ContentValues values = new ContentValues();
        values.put("object_id", controller.id);
        values.put("type", DeviceType.DT_CONTROLLER_EXTERNAL.ordinal());
        values.put("subtype", controller.subtype);
        values.put("version", controller.version);
        values.put("sipuri", controller.sipUri);
        values.put("description", controller.description);
        values.put("display_name", "");
        // check avatar availability:
        File imageFileAvatar = new File(context.getFilesDir(), controller.id + "-AVATAR.png");
        if (imageFileAvatar.exists()) {
            values.put("avatar", imageFileAvatar.getAbsolutePath());
        } else {
            values.put("avatar", "");
        }
        values.put("is_connected", (controller.isConnected == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);
        values.put("is_configured", (controller.isConfigurationValid == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);

        String[] whereArgs = new String[1];
        whereArgs[0] = controller.id;
        ContentResolver cResolver = context.getContentResolver();
        int rows_affected = cResolver.update(DevicesContract.CONTENT_URI, values, "object_id= ?", whereArgs);
        if (rows_affected < 1) {
            cResolver.insert(DevicesContract.CONTENT_URI, values);
        }
    }

    /**
     * Extra devices carry no subtype or version, so empty strings are stored for both; otherwise
     * this is the same upsert by object_id.
     */
    public static void insert(Context context, ExtraDevice device) {
        Log.i(TAG, "[insert] Insert new ExtraDevice with sipUri=" + device.sipUri);
        ContentValues values = new ContentValues();
        values.put("object_id", device.id);
        values.put("type", DeviceType.DT_EXTRA_DEVICE.ordinal());
        values.put("subtype", "");
        values.put("version", "");
        values.put("sipuri", device.sipUri);
        values.put("description", device.description);
        values.put("display_name", "");
        // check avatar availability:
        File imageFileAvatar = new File(context.getFilesDir(), device.id + "-AVATAR.png");
        if (imageFileAvatar.exists()) {
            values.put("avatar", imageFileAvatar.getAbsolutePath());
        } else {
            values.put("avatar", "");
        }
        values.put("is_connected", (device.isConnected == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);
        values.put("is_configured", (device.isConfigurationValid == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);

        String[] whereArgs = new String[1];
        whereArgs[0] = device.id;
        ContentResolver cResolver = context.getContentResolver();
        int rows_affected = cResolver.update(DevicesContract.CONTENT_URI, values, "object_id= ?", whereArgs);
        if (rows_affected < 1) {
            cResolver.insert(DevicesContract.CONTENT_URI, values);
        }
    }

    /**
     * Uses the same upsert by object_id, and the avatar is always stored empty whether or not a
     * file exists.
     */
    public static void insert(Context context, Ringbell ringbell) {
        Log.i(TAG, "[insert] Insert new Ringbell with sipUri=" + ringbell.sipUri);
        ContentValues values = new ContentValues();
        values.put("object_id", ringbell.id);
        values.put("type", DeviceType.DT_RINGBELL.ordinal());
        values.put("subtype", ringbell.subtype);
        values.put("version", ringbell.version);
        values.put("sipuri", ringbell.sipUri);
        values.put("description", ringbell.description);
        values.put("display_name", "");
        // ringbells have no avatar
        values.put("avatar", "");
        values.put("is_connected", (ringbell.isConnected == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);
        values.put("is_configured", (ringbell.isConfigurationValid == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);

        String[] whereArgs = new String[1];
        whereArgs[0] = ringbell.id;
        ContentResolver cResolver = context.getContentResolver();
        int rows_affected = cResolver.update(DevicesContract.CONTENT_URI, values, "object_id= ?", whereArgs);
        if (rows_affected < 1) {
            cResolver.insert(DevicesContract.CONTENT_URI, values);
        }
    }

    /**
     * Power supplies have no SIP address, so sipuri gets an empty string to satisfy its NOT NULL
     * column, and the avatar is always empty.
     */
    public static void insert(Context context, PowerSupply power) {
        Log.i(TAG, "[insert] Insert new PowerSupply with sipUri=");
        ContentValues values = new ContentValues();
        values.put("object_id", power.id);
        values.put("type", DeviceType.DT_POWER_SUPPLY_UNIT.ordinal());
        values.put("subtype", power.subtype);
        values.put("version", power.version);
        values.put("sipuri", "");
        values.put("description", power.description);
        values.put("display_name", "");
        // power supplies have no avatar
        values.put("avatar", "");
        values.put("is_connected", (power.isConnected == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);
        values.put("is_configured", (power.isConfigurationValid == 0) ? DevicesContract.FALSE : DevicesContract.TRUE);

        String[] whereArgs = new String[1];
        whereArgs[0] = power.id;
        ContentResolver cResolver = context.getContentResolver();
        int rows_affected = cResolver.update(DevicesContract.CONTENT_URI, values, "object_id= ?", whereArgs);
        if (rows_affected < 1) {
            cResolver.insert(DevicesContract.CONTENT_URI, values);
        }
    }

    /**
     * Returns the number of rows the provider reports as changed, which is 0 when no row has this
     * object id; it never inserts.
     */
    public static int updateByObjectId(Context context, String objectId, ContentValues values) {
        String[] whereArgs = new String[1];
        whereArgs[0] = objectId;
        return context.getContentResolver().update(DevicesContract.CONTENT_URI, values, "object_id= ?", whereArgs);
    }

    /**
     * Passes no selection, so every device row the provider covers is removed.
     */
    public static void reset(Context context) {
        context.getContentResolver().delete(DevicesContract.CONTENT_URI, null, null);
    }

    /**
     * Runs on a new thread because it does one contact lookup, and possibly one update, per device
     * row; the method returns at once. A null id processes every device; otherwise only the rows
     * with that object_id are processed. A broadcast follows at the end even if the query gave no
     * cursor.
     */
    public static void mergeWithContacts(final Context context, final String id) {
        final ContactManager cm = new ContactManager(context);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[mergeWithContacts.run] begin merge contacts");
                String selection = null;
                if (id != null) {
                    selection = "object_id= ?";
                }
                String[] whereArgs = null;
                if (selection != null) {
                    whereArgs = new String[1];
                    whereArgs[0] = id;
                }

                ContentResolver cResolver = context.getContentResolver();
                // Example: with id null, both selection and whereArgs stay null and the query
                // returns all devices.
                Cursor cur_all_devices = cResolver.query(DevicesContract.CONTENT_URI, null, selection, whereArgs, null);
                if (cur_all_devices != null) {
                    synchronized (cur_all_devices) {
                        if (cur_all_devices.getCount() > 0) {
                            // moveToNext starts from the position before the first row, so each
                            // row is visited exactly once.
                            while (cur_all_devices.moveToNext()) {
                                long row_id = cur_all_devices.getLong(cur_all_devices.getColumnIndex("row_id"));
                                String object_id = cur_all_devices.getString(cur_all_devices.getColumnIndex("object_id"));
                                String avatar = cur_all_devices.getString(cur_all_devices.getColumnIndex("avatar"));

                                ContactInfo cInfo = cm.getContact(object_id);
                                ContentValues cv = new ContentValues();

                                // replace display name
                                if (cInfo.displayName != null && cInfo.displayName.isEmpty() == false) {
                                    cv.put("display_name", cInfo.displayName);
                                }
                                // replace avatar
                                if (cInfo.avatar != null) {
                                    cv.put("avatar", cInfo.avatar);
                                }
                                // The update is skipped when the contact supplied nothing. Rows
                                // are addressed by row_id rather than object_id.
                                if (cv.size() > 0) {
                                    String[] whereArgsRowId = new String[1];
                                    whereArgsRowId[0] = String.valueOf(row_id);
                                    cResolver.update(DevicesContract.CONTENT_URI, cv, "row_id= ?", whereArgsRowId);
                                }
                            }
                        }
                        cur_all_devices.close();
                    }
                }

                // send notification
                Log.i(TAG, "[mergeContacts.run] done, send broadcast notification");
                // The broadcast carries CMD_VDS_DEVICE_LIST and the merged id, which is null when
                // all devices were processed, so receivers can reload either one device or the
                // whole list.
                Intent intent = new Intent("com.zensavik.intent.action.NOTIFY");
                // contacts updated notification
                intent.putExtra("command", CommonDefs.CMD_VDS_DEVICE_LIST);
                intent.putExtra("object_id", id);
                context.sendBroadcast(intent);
            }
        }).start();
    }
}
