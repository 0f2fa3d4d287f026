/*
 * Models a power supply with its description, status flags, subtype, version and two lists of
 * PowerFunction, connectors and inputs, and moves it between Android components as a Parcelable.
 * Both lists are parcelled as typed lists through PowerFunction.CREATOR, connectors before inputs,
 * and the Parcel constructor reads them in that order. dump logs the supply's own fields, then
 * calls dump on every connector and then on every input.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PowerSupply implements Parcelable {
    public static final String TAG = "PowerSupply";
    public String id;
    public String description;
    public int isConnected;
    public int isConfigurationValid;
    public String subtype;
    public String version;
    public List<PowerFunction> connectors;
    public List<PowerFunction> inputs;

    public PowerSupply(String id){
        Log.d(TAG,"new PowerSupply!");
        this.id = id;
        // The description defaults to the id until it is set, so toString shows the id for a new
        // supply.
        this.description = id;
        this.isConnected = 0;
        this.isConfigurationValid = 0;
        this.subtype = new String();
        this.version = new String();
        this.connectors = new ArrayList<PowerFunction>();
        this.inputs = new ArrayList<PowerFunction>();
    }

    /**
     * Copies fields by reference: both objects share the same connectors and inputs lists, so a
     * function added or removed through one is seen by the other.
     */
    public PowerSupply(PowerSupply copy) {
        this.id = copy.id;
        this.description = copy.description;
        this.isConnected = copy.isConnected;
        this.isConfigurationValid = copy.isConfigurationValid;
        this.subtype = copy.subtype;
        this.version = copy.version;
        this.connectors = copy.connectors;
        this.inputs = copy.inputs;
    }

    public PowerSupply(Parcel in){
        id = in.readString();
        description = in.readString();
        isConnected = in.readInt();
        isConfigurationValid = in.readInt();
        subtype = in.readString();
        version = in.readString();
        // The lists must exist before readTypedList, which fills a list that is passed in.
        this.connectors = new ArrayList<PowerFunction>();
        this.inputs = new ArrayList<PowerFunction>();
        in.readTypedList(this.connectors, PowerFunction.CREATOR);
        in.readTypedList(this.inputs, PowerFunction.CREATOR);
    }

    public static final Creator<PowerSupply> CREATOR = new Creator<PowerSupply>() {
        @Override
        public PowerSupply createFromParcel(Parcel in) {
            return new PowerSupply(in);
        }

        @Override
        public PowerSupply[] newArray(int size) {
            return new PowerSupply[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){
        return this.description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(description);
        dest.writeInt(isConnected);
        dest.writeInt(isConfigurationValid);
        dest.writeString(subtype);
        dest.writeString(version);
        Log.d("","writing array of "+this.connectors.size()+" connectors");
        // writeTypedList writes each PowerFunction through its own writeToParcel, so a connector's
        // ring bell ids and bindings travel with it.
        dest.writeTypedList(connectors);
        dest.writeTypedList(inputs);
    }

    public void dump()
    {
        Log.d(TAG," -- PowerSupply Configuration --");
        Log.d(TAG,"  ID: "+this.id);
        Log.d(TAG,"  Description: "+this.description);
        Log.d(TAG,"  SubType: "+this.subtype);
        Log.d(TAG,"  Version: "+this.version);
        Log.d(TAG,"  ConnectionStatus: "+this.isConnected);
        Log.d(TAG,"  ValidityStatus: "+this.isConfigurationValid);
        for(int pf=0; pf<this.connectors.size();pf++)
        {
            this.connectors.get(pf).dump();
        }
        for(int pf=0; pf<this.inputs.size();pf++)
        {
            this.inputs.get(pf).dump();
        }


        return;
    }
}
