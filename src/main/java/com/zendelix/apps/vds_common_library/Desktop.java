/*
 * Holds one desktop unit's identity strings and two integer status flags, and passes them between
 * processes through Parcelable. writeToParcel and the Parcel constructor handle the seven fields
 * in the same fixed order, and dump logs them for debugging.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
This class represents an AdminDesktop unit
*/

public class Desktop implements Parcelable
{
    public String      id;
    public String      description;
    public int isConnected;
    public int isConfigurationValid;
    public String      subtype;
    public String      version;
    public String      sipUri;

    public static final String TAG = "Desktop";

    /**
     * Sets description to the id, both flags to 0 and the remaining strings to empty, so only a
     * null register_id leaves any field null.
     */
    public Desktop(String register_id) {
        this.id = register_id;
        this.description = register_id;
        this.isConnected = 0;
        this.isConfigurationValid = 0;
        this.subtype = new String();
        this.version = new String();
        this.sipUri = new String();
    }

    /**
     * Copies every field. All fields are Strings or ints, so the copy shares no mutable state with
     * its source.
     */
    public Desktop(Desktop copy) {
        this.id = copy.id;
        this.description = copy.description;
        this.isConnected = copy.isConnected;
        this.isConfigurationValid = copy.isConfigurationValid;
        this.subtype = copy.subtype;
        this.version = copy.version;
        this.sipUri = copy.sipUri;
    }

    /**
     * The order must match writeToParcel: id, description, the two flags, subtype, version,
     * sipUri. Any mismatch would load values into the wrong fields.
     */
    public Desktop(Parcel in) {
        this.id = in.readString();
        this.description = in.readString();
        this.isConnected = in.readInt();
        this.isConfigurationValid = in.readInt();
        this.subtype = in.readString();
        this.version = in.readString();
        this.sipUri = in.readString();

    }

    // Mandatory creator
    public static final Parcelable.Creator<Desktop> CREATOR
    = new Parcelable.Creator<Desktop>() {
        public Desktop createFromParcel(Parcel in) {
            return new Desktop(in);
        }

        public Desktop[] newArray(int size) {
            return new Desktop[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written to the parcel, so there are no special
     * content flags to report.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeInt(isConnected);
        dest.writeInt(isConfigurationValid);
        dest.writeString(subtype);
        dest.writeString(version);
        dest.writeString(sipUri);
    }

    public void dump() {
        Log.d(TAG, " -- Desktop Configuration --");
        Log.d(TAG, "  ID: " + this.id);
        Log.d(TAG, "  Description: " + this.description);
        Log.d(TAG, "  SubType: " + this.subtype);
        Log.d(TAG, "  Version: " + this.version);
        Log.d(TAG, "  sipUri: " + this.sipUri);
        Log.d(TAG, "  ConnectionStatus: " + this.isConnected);
        Log.d(TAG, "  ValidityStatus: " + this.isConfigurationValid);
    }

}
