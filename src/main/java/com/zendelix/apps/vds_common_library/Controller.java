/*
 * Carries one controller's configuration and moves it across process boundaries through
 * Parcelable. The configuration is a set of identity strings, two integer status flags, five
 * string lists and a bundle of intercom groups. writeToParcel and the Parcel constructor must
 * agree field for field and in the same order. The copy constructor shares the lists and the
 * bundle with its source. getIntercomGroupAsString flattens the bundle into key-separator-value
 * strings, and dump writes every field to the debug log.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class grouping informations relative to a controller supported by VDS
 */
public class Controller implements Parcelable {
    public static final String TAG = "Controller";

    /**
     * Sets description to the id, both flags to 0 and the other strings to empty, so no string
     * field starts null unless controller_id is null. The lists and the bundle come from the field
     * initializers.
     */
    public Controller(String controller_id) {
        this.id = controller_id;
        this.description = controller_id;
        this.isConnected = 0;
        this.isConfigurationValid = 0;
        this.subtype = new String();
        this.version = new String();
        this.sipUri = new String();
    }

    /**
     * Shallow copy: lists and the intercomGroups bundle are shared with copy, so changing one
     * changes the other.
     */
    public Controller(Controller copy) {
        this.id = copy.id;
        this.description = copy.description;
	this.isConnected = copy.isConnected;
	this.isConfigurationValid = copy.isConfigurationValid;
	this.subtype = copy.subtype;
	this.version = copy.version;
        this.sipUri = copy.sipUri;
        this.filters = copy.filters;
        this.functions = copy.functions;
        this.controllers = copy.controllers;
        this.extradevices = copy.extradevices;
        this.desktops = copy.desktops;
        this.intercomGroups = copy.intercomGroups;
    }

    /**
     * Reads back in exactly the order writeToParcel writes: seven scalar fields, then the five
     * lists, then the bundle. Field initializers run before this body, so readList appends into
     * fresh empty lists.
     */
    public Controller(Parcel in) {
        this.id = in.readString();
        this.description = in.readString();
	this.isConnected = in.readInt();
	this.isConfigurationValid = in.readInt();
	this.subtype = in.readString();
	this.version = in.readString();
        this.sipUri = in.readString();
        in.readList(this.filters, String.class.getClassLoader());
        in.readList(this.functions, String.class.getClassLoader());
        in.readList(this.controllers, String.class.getClassLoader());
        in.readList(this.extradevices, String.class.getClassLoader());
        in.readList(this.desktops, String.class.getClassLoader());
        this.intercomGroups = in.readBundle();
    }

    public String      id;
    public String      description;
    /**
     * Nonzero means connected, and ContactInfo turns it into a boolean with a != 0 test.
     * isConfigurationValid is treated the same way.
     */
    public int         isConnected;
    public int         isConfigurationValid;
    public String      subtype;
    public String      version;
    public String      sipUri;
    public List<String> filters = new ArrayList<String>();
    public List<String> functions = new ArrayList<String>();
    public List<String> controllers = new ArrayList<String>();
    public List<String> extradevices = new ArrayList<String>();
    public List<String> desktops = new ArrayList<String>();
    public Bundle      intercomGroups = new Bundle();

    /**
     * Dump content of the structure for debug
     */
    public void dump() {
        Log.d(TAG, " -- Controller Configuration --");
        Log.d(TAG, "  ID: " + this.id);
        Log.d(TAG, "  Description: " + this.description);
        Log.d(TAG, "  SubType: " + this.subtype);
        Log.d(TAG, "  Version: " + this.version);
        Log.d(TAG, "  sipUri: " + this.sipUri);
        Log.d(TAG, "  ConnectionStatus: " + this.isConnected);
        Log.d(TAG, "  ValidityStatus: " + this.isConfigurationValid);
        Log.d(TAG, "  -- Connection Filters --");
        // Only the filters list gets a header line; the other four lists print one after another
        // with no label between them.
        for (int i = 0; i < filters.size(); i++)
            Log.d(TAG, "    " + filters.get(i));
        for (int i = 0; i < functions.size(); i++)
            Log.d(TAG, "    " + functions.get(i));
        for (int i = 0; i < controllers.size(); i++)
            Log.d(TAG, "    " + controllers.get(i));
        for (int i = 0; i < extradevices.size(); i++)
            Log.d(TAG, "    " + extradevices.get(i));
        for (int i = 0; i < desktops.size(); i++)
            Log.d(TAG, "    " + desktops.get(i));
        Log.d(TAG, "IntercomGroups: "+this.intercomGroups);
    }

    // Mandatory creator
    public static final Parcelable.Creator<Controller> CREATOR
        = new Parcelable.Creator<Controller>() {
            public Controller createFromParcel(Parcel in) {
                return new Controller(in);
            }

            public Controller[] newArray(int size) {
                return new Controller[size];
            }
    };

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
        dest.writeList(this.filters);
        dest.writeList(this.functions);
        dest.writeList(this.controllers);
        dest.writeList(this.extradevices);
        dest.writeList(this.desktops);
        dest.writeBundle(intercomGroups);
    }

    /**
     * Builds one "key<separator>value" string per bundle key, reading each value with getInt. For
     * example, key "lobby" mapped to 3 with a null or empty separator gives "lobby:3". The order
     * follows the bundle's key set, which is not sorted, and a key holding a non-int value yields
     * 0.
     */
    public List<String>  getIntercomGroupAsString(String separator) {
        // Set default separator if input is empty/null
        if ((separator == null) || (separator.isEmpty()))
            separator = ":";
        List<String> out = new ArrayList<String>();
        if (intercomGroups.isEmpty())
            return out;
        // Extract all keys from bundle
        Set<String> keys = intercomGroups.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            out.add(key+separator+intercomGroups.getInt(key));
        }
        return out;
    }

    /**
     * Produces "description [id]"; a null description prints as "null".
     */
    public String toString() {
        return new String(this.description + " [" + this.id + "]");
    }

}
