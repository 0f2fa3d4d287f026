/*
 * Holds one extra device's id, description, SIP URI and three int status flags, and carries it
 * between Android components as a Parcelable. The Parcel constructor, reached through CREATOR,
 * must read fields in exactly the order writeToParcel writes them: id, description, isConnected,
 * isConfigurationValid, sipUri, isExternal.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ExtraDevice implements Parcelable {
    public static final String TAG = "ExtraDevice";
    public String id;
    public String description;
    public int isConnected;
    public int isConfigurationValid;
    public int isExternal;
    public String sipUri;


    /**
     * Starts the device with an empty description and SIP URI, and with all three flags at 0.
     */
    public ExtraDevice(String id){
        this.id = id;
        this.description = new String();
        this.isConnected = 0;
        this.isConfigurationValid = 0;
        this.sipUri = new String();
        this.isExternal = 0;
    }

    /**
     * Copies every field; the String references are shared with the source object.
     */
    public ExtraDevice(ExtraDevice copy) {
        this.id = copy.id;
        this.description = copy.description;
        this.isConnected = copy.isConnected;
        this.isConfigurationValid = copy.isConfigurationValid;
        this.sipUri = copy.sipUri;
        this.isExternal = copy.isExternal;
    }

    /**
     * A field added here must be read at the same position that writeToParcel writes it, or every
     * later field is read misaligned.
     */
    public ExtraDevice(Parcel in){
        id = in.readString();
        description = in.readString();
        isConnected = in.readInt();
        isConfigurationValid = in.readInt();
        sipUri = in.readString();
        isExternal = in.readInt();
    }

    public static final Creator<ExtraDevice> CREATOR = new Creator<ExtraDevice>() {
        @Override
        public ExtraDevice createFromParcel(Parcel in) {
            return new ExtraDevice(in);
        }

        @Override
        public ExtraDevice[] newArray(int size) {
            return new ExtraDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeInt(isConnected);
        dest.writeInt(isConfigurationValid);
        dest.writeString(sipUri);
        dest.writeInt(isExternal);
    }

    @Override
    public String toString(){
        // Gives the description followed by the id in brackets; for example, description "Gate"
        // and id "7" give "Gate[7]".
        return new String(this.description+"["+this.id+"]");
    }

    public void dump(){
        Log.d(TAG," -- ExtraDevice Configuration --");
        Log.d(TAG,"  id: "+this.id);
        Log.d(TAG,"  descripton: "+this.description);
        Log.d(TAG,"  ConnectionStatus: "+this.isConnected);
        Log.d(TAG,"  ValidityStatus: "+this.isConfigurationValid);
        Log.d(TAG,"  isExternal: "+this.isExternal);
        return;
    }
}
