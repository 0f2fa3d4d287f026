/*
 * Holds one device's contact fields and builds them from a controller or ring-bell device record.
 * The devices' integer flags become booleans, with any nonzero value meaning true. The display
 * name falls back to the device id when the description is null or empty. getDisplayName then
 * picks the first non-empty value among display name, SIP name and id.
 */
package com.zendelix.apps.vds_common_library;

import android.util.Log;

/**
 * Structure for storing infos relating to a contact into contact manager.
 */
public class ContactInfo {
    public static final String TAG = "ContactInfo";
    public String displayName;
    public String sipName;
    public String address;
    public String avatar;
    public String lookup_key;
    public String id;
    public CommonDefs.DeviceType type;
    public boolean is_connected;
    public boolean is_configuration_valid;

	public ContactInfo() {
	}
		
    public ContactInfo(Controller device, String domain) {
        Log.i(TAG, "New ContactInfo from Controller. sipUri: " + device.sipUri);
        this.id = device.id;
        this.displayName = (device.description != null && !device.description.isEmpty()) ? device.description : device.id;
        this.sipName = device.id;
        this.address = device.sipUri;
        this.type = CommonDefs.DeviceType.DT_CONTROLLER_INTERNAL;
        this.is_connected = device.isConnected != 0;
        this.is_configuration_valid = device.isConfigurationValid != 0;
    }

    public ContactInfo(Ringbell device, String domain) {
        Log.i(TAG, "New ContactInfo from Ringbell. sipUri: " + device.sipUri);
        // The trimmed id feeds both id and sipName, so device.id must be non-null here. The
        // display-name fallback on the next line uses the untrimmed id.
        this.id = device.id.trim();
        this.displayName = (device.description != null && !device.description.isEmpty()) ? device.description : device.id;
        this.sipName = device.id.trim();
        this.address = device.sipUri;
        this.type = CommonDefs.DeviceType.DT_RINGBELL;
        this.is_connected = device.isConnected != 0;
        this.is_configuration_valid = device.isConfigurationValid != 0;
    }

    /**
     * Takes the first of displayName, sipName and id that is non-null and non-empty, and otherwise
     * returns default_value. For example, displayName "" with sipName "door1" gives "door1", and
     * all three empty give default_value.
     */
    public String getDisplayName(String default_value) {
        String value = default_value;
        if((displayName != null) && !displayName.isEmpty()) {
            value = displayName;
        } else if ((sipName != null) && !sipName.isEmpty()) {
            value = sipName;
        } else if ((id != null) && !id.isEmpty()) {
            value = id;
        }
        return value;
    }

    public void setDisplayName(String display_name) {
        this.displayName = display_name;
    }
}
