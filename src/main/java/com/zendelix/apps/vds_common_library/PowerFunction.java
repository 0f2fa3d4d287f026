/*
 * Describes one function slot of a power supply: its parent id, position, function code, timeout,
 * the ring bells connected to it, and other PowerFunctions bound to it. It travels as a
 * Parcelable, and writeToParcel and the Parcel constructor must keep the same field order.
 * Bindings are written with writeList, so each bound function is parcelled in full, including its
 * own lists. dump logs every field but, for each binding, only its parent id and position.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PowerFunction implements Parcelable {
    public static final String TAG = "PowerFunction";
    public String id;
    public String powerId;      // parent PowerSupply
    public String description;
    public int position;
    public int function;
    public String code;
    /**
     * timeout and both lists are set by their initializers before any constructor body runs, so
     * the Parcel constructor can read into the lists directly.
     */
    public int timeout = 0;
    public List<String> ringbellIds = new ArrayList<String>();    // Stores Ids of connected RingBells
    public List<PowerFunction> bindings = new ArrayList<PowerFunction>();

    /**
     * The parent id comes first and the function's own id second; function starts as
     * CommonDefs.FUNCTION_NONE and timeout stays 0.
     */
    public PowerFunction(String powerSupply, String id, int position){
        this.id = id;
        this.powerId = powerSupply;
        this.description = "";
        this.position = position;
        this.function = CommonDefs.FUNCTION_NONE;
        this.code = "";
    }

    public PowerFunction(Parcel in){
        id = in.readString();
        powerId = in.readString();
        description = in.readString();
        position = in.readInt();
        function = in.readInt();
        code = in.readString();
        timeout = in.readInt();
        // readList adds to the existing lists, which are empty here because of the field
        // initializers.
        in.readList(this.ringbellIds,String.class.getClassLoader());
        in.readList(this.bindings,PowerFunction.class.getClassLoader());
    }

    public static final Creator<PowerFunction> CREATOR = new Creator<PowerFunction>() {
        @Override
        public PowerFunction createFromParcel(Parcel in) {
            return new PowerFunction(in);
        }

        @Override
        public PowerFunction[] newArray(int size) {
            return new PowerFunction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){
        // Returns only the id, so two functions with equal ids print the same.
        return this.id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(powerId);
        dest.writeString(description);
        dest.writeInt(position);
        dest.writeInt(function);
        dest.writeString(code);
        dest.writeInt(timeout);
        dest.writeList(ringbellIds);
        dest.writeList(bindings);
    }

    public void dump()
    {
        Log.d(TAG,"   -- PowerFunction Configuration --");
        Log.d(TAG,"    ID: "+this.id);
        Log.d(TAG,"    Parent ID: "+this.powerId);
        Log.d(TAG,"    Description: "+this.description);
        Log.d(TAG,"    Position: "+this.position);
        Log.d(TAG,"    Function: "+this.function);
        Log.d(TAG,"    Code: "+this.code);
        Log.d(TAG,"    Timeout: "+this.timeout);
        Log.d(TAG,"    -- RingBells -- ");
        for (int rb=0; rb<ringbellIds.size();rb++)
        {
            Log.d(TAG,"      Connected RingBell: "+this.ringbellIds.get(rb));
        }
        Log.d(TAG,"    -- Functions -- ");
        for (int f=0; f<bindings.size();f++)
        {
            Log.d(TAG,"      Connected Function --> PowerSupply: "+this.bindings.get(f).powerId+
                    " at position "+this.bindings.get(f).position  );
        }

        return;
    }
}
