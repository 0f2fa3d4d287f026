/*
 * Maps device object ids onto Android raw contacts whose ACCOUNT_NAME is the object id, storing
 * names, SIP addresses and avatars as Data rows. Reads go from getRawContact to
 * getRawContactDataEntries, which turns each row into a RawContactDataEntry through
 * parseRawContactDataEntry. getContact then folds those rows into a ContactInfo. Writes either
 * insert a new raw contact with its rows (addContact) or reach one through getOrCreateRawContact
 * (updateContactAvatar). All provider calls go through the single Context held in mContext, which
 * checkInstance requires to be non-null.
 */
package com.zendelix.apps.vds_common_library;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

public class ContactManager {
    // Debug enablement
    static private final boolean mDebugEnabled = false;

    // Log helpers, only active when mDebugEnabled is set
    static void logi(String func_name, String message) {
        if(mDebugEnabled)
            Log.i(TAG, "["+func_name+"]: " + message);
    }
    static void loge(String func_name, String message) {
        if(mDebugEnabled)
            Log.e(TAG, "["+func_name+"] *** " + message + " ***");
    }

    private final static String TAG = "ContactManager";
    /**
     * This is the generic data column where both custom mimetypes below keep their value.
     * parseRawContactDataEntry reads it and updateContactAvatar writes it.
     */
    private final static String ZENSAVIK_DATA_COLUMN = "data1";
	private static final String FRIENDLYNAME_CONTENT_ITEM_TYPE = "com.zensavik.infiniteplay/friendlyname";
    private static final String AVATAR_CONTENT_ITEM_TYPE = "com.zensavik.infiniteplay/avatar";
	/**
	 * Placeholder row id used until a real _ID is read from a cursor.
	 */
	private static final int INVALID_ROW_ID = -1;

    /** Android context used to reach the ContentResolver */
    private Context mContext = null;

    /** Default constructor, not used */
    private ContactManager() {
    }

    /**
     * Constructor
     * @param context
     */
    public ContactManager(Context context) {
        mContext = context;
        // Checking right after the assignment makes a null context fail here with
        // NullPointerException, rather than at the first provider call.
        checkInstance();
    }

    /**
     * Support function to ensure ContactManager remain valid
     */
    private void checkInstance() {
        if (mContext == null) {
            loge("checkInstance", "mContext is null!");
            throw new NullPointerException("["+this+".mContext");
        }
    }

	/**
	 * Identifies one row of the raw contacts table by its row id, plus the account type and
	 * account name it belongs to.
	 */
	private class RawContactEntry {
		long        id;
		String      account_type;
		String      account_name;
		
		RawContactEntry(long id, String account_type, String account_name) {
			this.id = id;
			this.account_type = account_type;
			this.account_name = account_name;
		}
	}

	/**
	 * Queries raw contacts whose ACCOUNT_NAME equals objectId, without filtering on account type.
	 * Returns null when the query gives no cursor or no rows.
	 */
	protected RawContactEntry getRawContact(String objectId) {
		logi("getRawContactByObjectId", "objectID: '"+objectId+"'");
		
        String[] projection = new String[] {ContactsContract.RawContacts._ID,
        		ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.DELETED };
        
        String selection = new String(ContactsContract.RawContacts.ACCOUNT_NAME + " = ?");
        String[] selectionArgs = { objectId };

        // Retrieve and parse data list for contact
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
       
		RawContactEntry raw_contact_entry = null;
		int is_deleted = 0;
		
        // We found the rawcontact-id for this device (objectId)
        if ((cursor != null) && (cursor.getCount() > 0)) {
        	// Only the first matching row is read; any further matches are ignored.
        	cursor.moveToFirst();
        	raw_contact_entry = new RawContactEntry(INVALID_ROW_ID, null, null);
        	
        	raw_contact_entry.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
        	
        	raw_contact_entry.account_type = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
        	raw_contact_entry.account_name = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
        	is_deleted = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.DELETED));        	
        	cursor.close();
        	
        	// Reset DELETE flag in case it has been left set
            if(is_deleted != 0) {
            	loge("getRawContactByObjectId", " *** Raw contact have DELETE flag active, reset!");
            	selection = new String(ContactsContract.RawContacts._ID + "= ?");
                selectionArgs = new String[] {String.valueOf(raw_contact_entry.id)};
                ContentValues values = new ContentValues();
                values.put(ContactsContract.RawContacts.DELETED, 0);
                mContext.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, selection, selectionArgs);
            }
        }
       
        if(cursor != null)
        	cursor.close();

        if(raw_contact_entry != null) {
        	logi("getRawContactByObjectId", "            id : '"+raw_contact_entry.id+"'");
        	logi("getRawContactByObjectId", "  account_type : '"+raw_contact_entry.account_type+"'");
        	logi("getRawContactByObjectId", "  account_name : '"+raw_contact_entry.account_name+"'");
        	logi("getRawContactByObjectId", "       deleted : '"+is_deleted+"'");
        }
        
        return raw_contact_entry;
    }
	
	/**
	 * Inserts a raw contact with the app's account type and ACCOUNT_NAME set to objectId, and
	 * takes the new row id from the returned URI. It then adds a StructuredName row whose display
	 * name is objectId. The entry returned mirrors exactly what was written.
	 */
	protected RawContactEntry createRawContact(String objectId) {
		logi("createRawContact", "objectID: '"+objectId+"'");
		
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.zensavik.infiniteplay");
		values.put(ContactsContract.RawContacts.ACCOUNT_NAME, objectId);
		Uri raw_contact_uri = mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
		long raw_contact_id = ContentUris.parseId(raw_contact_uri);
		
		// Add raw contact name
		values.clear();
		values.put( ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id );
		values.put( ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE );
		values.put( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, objectId );
 
		// Add data entry
		mContext.getContentResolver().insert( ContactsContract.Data.CONTENT_URI, values );

		RawContactEntry raw_contact_entry = new RawContactEntry(raw_contact_id, "com.zensavik.infiniteplay", objectId);
    	logi("createRawContact", "            id : '"+raw_contact_entry.id+"'");
    	logi("createRawContact", "  account_type : '"+raw_contact_entry.account_type+"'");
    	logi("createRawContact", "  account_name : '"+raw_contact_entry.account_name+"'");
		
        return raw_contact_entry;
    }
	
	/**
	 * Looks the contact up first and creates it only when the lookup returns null. Callers
	 * therefore get an entry carrying a row id, either the existing one or the new one.
	 */
	protected RawContactEntry getOrCreateRawContact(String objectId) {
		RawContactEntry raw_contact_entry = null;

		logi("getOrCreateRawContact", "objectID: '"+objectId+"'");
		raw_contact_entry = getRawContact(objectId);
		
		// Can't find the corresponding raw contact, then create a new one
		if(raw_contact_entry == null)
			raw_contact_entry = createRawContact(objectId);
		
		return raw_contact_entry;
	}
		
    /**
     * One row of the Data table: its _ID, the raw contact that owns it, its mimetype, and the
     * single value parsed for that mimetype. The value stays an empty string for mimetypes the
     * parser does not handle.
     */
    private class RawContactDataEntry {
    	long	raw_contact_id;
    	long	id;
    	String	mimetype;
    	String	value;
    	
    	RawContactDataEntry() {
    		id = INVALID_ROW_ID;
    		raw_contact_id = INVALID_ROW_ID;
    		mimetype = new String("");
    		value = new String("");
    	}
    }

    /**
     * Reads _ID, RAW_CONTACT_ID and MIMETYPE from the cursor's current row, then chooses the value
     * column by mimetype. Structured names use DISPLAY_NAME, photos use PHOTO_FILE_ID, SIP
     * addresses use PHOTO_THUMBNAIL_URI, and both custom types use data1. The cursor must be
     * positioned on a row and must include these columns.
     */
    protected RawContactDataEntry parseRawContactDataEntry(Cursor cursor) {
    	RawContactDataEntry row = new RawContactDataEntry();
    	
    	row.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
    	row.raw_contact_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
    	row.mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
    	
		logi("parseRawContactDataEntry", "mimetype: '"+row.mimetype+"'");
		if( row.mimetype.contentEquals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE )) {
			row.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
			logi("parseRawContactDataEntry", "DISPLAY_NAME: '"+row.value+"'");
		} else if( row.mimetype.contentEquals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE )) {
			row.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID));
			logi("parseRawContactDataEntry", "PHOTO_FILE_ID: '"+row.value+"'");
		} else if( row.mimetype.contentEquals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE )) {
			row.value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI));
			logi("parseRawContactDataEntry", "PHOTO_THUMBNAIL_URI: '"+row.value+"'");
		} else if (row.mimetype.contentEquals(AVATAR_CONTENT_ITEM_TYPE)) {
			row.value = cursor.getString(cursor.getColumnIndex(ZENSAVIK_DATA_COLUMN));
			logi("parseRawContactDataEntry", "ZENSAVIK_DATA_COLUMN: '"+row.value+"'");
		} else if (row.mimetype.contentEquals(FRIENDLYNAME_CONTENT_ITEM_TYPE)) {
			row.value = cursor.getString(cursor.getColumnIndex(ZENSAVIK_DATA_COLUMN));
			logi("parseRawContactDataEntry", "ZENSAVIK_DATA_COLUMN: '"+row.value+"'");
		}
    	
    	return row;
    }

    /**
     * Returns every Data row of the given raw contact, in cursor order. The projection is null so
     * that all columns come back, which the parser needs because each row's value column depends
     * on its mimetype. An empty list means there were no rows or no cursor.
     */
    protected ArrayList<RawContactDataEntry> getRawContactDataEntries(RawContactEntry raw_contact) {
    	ArrayList<RawContactDataEntry> data_list = new ArrayList<RawContactDataEntry>();
    	
        String selection = new String(ContactsContract.Data.RAW_CONTACT_ID + " = ?");
        String[] selectionArgs = { String.valueOf(raw_contact.id) };
        
        // Retrieve and parse data list for contact
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);
        if ((cursor != null) && (cursor.getCount() > 0)) {
        	// A fresh cursor sits before the first row, so moveToNext visits every row starting
        	// with the first.
        	while (cursor.moveToNext()) {                
        		data_list.add(parseRawContactDataEntry(cursor));
        	}
        	cursor.close();
        }
        
    	return data_list;
    }
    

	/**
	 * Add a physical contact into Android addressbook and associates it to a fake device account
	 * @param info ContactInfo structure containing all infos we want to store
	 */
    public void addContact(ContactInfo info) {
		// Each call inserts a new raw contact without any lookup. Repeated calls for one id
		// therefore add more raw contacts under the same ACCOUNT_NAME, and getRawContact later
		// reads only the first of them.
		logi("addContact", "called {" + info + "}");

        checkInstance();

        ContentValues values = new ContentValues();
        
        // Add raw contact
        values.put(RawContacts.ACCOUNT_TYPE, "com.zensavik.infiniteplay");
        values.put(RawContacts.ACCOUNT_NAME, info.id);

        logi("addContact", "add raw contact with values ACCOUNT_NAME=\""+info.id+"\"" );
        Uri rawContactUri = mContext.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);

        logi("addContact", "rawContactId="+rawContactId);

        values.clear();
        
        values.put( Data.RAW_CONTACT_ID, String.valueOf(rawContactId));
        values.put( Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE );
        // The display name falls back through ContactInfo.getDisplayName to info.id. For example,
        // an info with only id "A1" set stores "A1".
        values.put( ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, info.getDisplayName(info.id) );
 
        logi("addContact", "add data with values RAW_CONTACT_DI="+rawContactId+"\""
        		+", DISPLAY_NAME=\""+info.getDisplayName(info.id)+"\""
        		);
       
        // Add data entry
        mContext.getContentResolver().insert( ContactsContract.Data.CONTENT_URI, values );
      
        // Add SIP address
        values.clear();
        values.put(Data.RAW_CONTACT_ID, String.valueOf(rawContactId));
        // A second data row on the same raw contact stores info.address as a home-typed SIP
        // address.
        values.put(Data.MIMETYPE, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.SipAddress.SIP_ADDRESS, info.address);
        values.put(CommonDataKinds.SipAddress.TYPE, CommonDataKinds.SipAddress.TYPE_HOME);

        logi("addContact", "add data with values RAW_CONTACT_DI="+rawContactId+"\""
        		+", SIP_ADDRESS=\""+info.address+"\""
        		);
 
        // Add data entry
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	
    /**
     * Always returns a ContactInfo with id set to object_id. When no raw contact matches, the
     * other fields keep their defaults and only an error log marks the miss. Only displayName and
     * avatar are filled from data rows; sipName, address, type, lookup_key and both flags are
     * never set here.
     */
    public ContactInfo getContact(String object_id) {
        checkInstance();
        
        ContactInfo contact_info = new ContactInfo();
        boolean    is_contact_found = false;
        
       	// Get raw contact entry from unique identifier, will return null if not found ...
    	RawContactEntry raw_contact_entry = getRawContact(object_id);
        
    	checkInstance();
        
    	contact_info.id = object_id;
    	
        // We found the rawcontact-id for this device (objectId)
        if (raw_contact_entry != null) {
        	is_contact_found = true;
        	
       	    // Retrieve all data rows associated to rawContactId
        	ArrayList<RawContactDataEntry> data_rows = getRawContactDataEntries(raw_contact_entry);
        	// Rows apply in cursor order. Structured-name and photo rows overwrite their field
        	// unconditionally, while custom avatar and friendly-name rows fill a field only while
        	// it is null or empty. For example, a custom avatar row "a.png" followed by a photo
        	// row "7" leaves avatar "7". The reverse order also leaves "7", because the custom row
        	// is then skipped.
        	for(RawContactDataEntry row:data_rows) {
       			if (row.mimetype.contentEquals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
       				contact_info.displayName = row.value;
       			} else if (row.mimetype.contentEquals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
       				contact_info.avatar = row.value;
       			}
       			else if (row.mimetype.contentEquals(AVATAR_CONTENT_ITEM_TYPE)) {
                    // Own avatar entry is only used when no avatar has been set yet
                    if ((contact_info.avatar == null ) || (contact_info.avatar.isEmpty()) ) {
                        contact_info.avatar = row.value;
                    }
       			} else
                if (row.mimetype.contentEquals(FRIENDLYNAME_CONTENT_ITEM_TYPE)) {
                    if ((contact_info.displayName == null ) || (contact_info.displayName.isEmpty()) ) {
                        contact_info.displayName = row.value;
                    }
                }
       		}
        }
       
        if (is_contact_found) {
			logi("getContact", "result:");
			logi("getContact", "    id: '" + contact_info.id + "'");
			logi("getContact", "    getDisplayName(\"\"): '" + contact_info.displayName + "'");
			logi("getContact", "    sipName: '" + contact_info.sipName + "'");
			logi("getContact", "    address: '" + contact_info.address + "'");
			logi("getContact", "    avatar: '" + contact_info.avatar + "'");
			logi("getContact", "    lookup_key: '" + contact_info.lookup_key + "'");
			logi("getContact", "    type: '" + contact_info.type + "'");
			logi("getContact", "    is_connected: '" + contact_info.is_connected + "'");
			logi("getContact", "    is_configuration_valid: '" + contact_info.is_configuration_valid + "'");
        } else {
            loge("getContact", "contact not found!");
        }

        return contact_info;
    }


    /**
     * Update the avatar of a contact in Android addressbook, creating the contact or entry if missing
     */
    public void updateContactAvatar(String device_mac, String Path) {
		logi("updateContactAvatar", "    id : '"+device_mac+"'");
		logi("updateContactAvatar", "  path : '"+Path+"'");

		RawContactEntry raw_contact_entry = getOrCreateRawContact(device_mac);
		ArrayList<RawContactDataEntry> data_list = getRawContactDataEntries(raw_contact_entry);
		logi("updateContactAvatar", "data_list.size: " + data_list.size());

		for(RawContactDataEntry row:data_list) {
   			logi("updateContactAvatar", "parse entry with mimetype: '"+row.mimetype+"'");
   			
   			if( row.mimetype.contentEquals(AVATAR_CONTENT_ITEM_TYPE)) {
   				logi("updateContactAvatar", "update entry with id: "+row.id);

   				String    whereClause = new String(ContactsContract.Data._ID+ "= ?");
   				String[]  selectionArgs = { String.valueOf(row.id) };
   		        ContentValues values = new ContentValues();
   		        values.put( ContactsContract.Data.MIMETYPE, row.mimetype );
   		        values.put( ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(raw_contact_entry.id) );
   		        values.put( ZENSAVIK_DATA_COLUMN, Path);
   		        mContext.getContentResolver().update(ContactsContract.Data.CONTENT_URI, values, whereClause, selectionArgs);
   		        return; // updated, then exit
   			}
		}

		logi("updateContactAvatar", "create new entry for raw contact with id : "+raw_contact_entry.id);
        ContentValues values = new ContentValues();
	    values.put( ContactsContract.Data.RAW_CONTACT_ID, String.valueOf(raw_contact_entry.id) );
        values.put( ContactsContract.Data.MIMETYPE, AVATAR_CONTENT_ITEM_TYPE );
        values.put( ZENSAVIK_DATA_COLUMN, Path);
		Uri uri = mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		logi("updateContactAvatar","uri: "+uri);
    }

    /**
     * Unlike getRawContact, this matches on both ACCOUNT_NAME and the app's account type. It is
     * true when at least one row matches and false when there is no cursor or no row.
     */
    public boolean contactExists(String object_id) {
        boolean exists = false;

        String selection = new String(ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " +
                                      ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?");
        String[] selectionArgs = { object_id, "com.zensavik.infiniteplay" };

        // Look up raw contacts of our account type with this name
        Cursor cursor = mContext.getContentResolver().query(
                                 ContactsContract.RawContacts.CONTENT_URI, null, selection, selectionArgs, null);

        // We found the rawcontact-id for this device (objectId)
        if ((cursor != null) && (cursor.getCount() > 0)) {
            exists = true;
        }

        if(cursor != null)
            cursor.close();

        logi("contactExists", "result : " + exists);

        return exists;
    }
}
