/*
 * Carries one message's type, display name, object id, text and int result across Android
 * components as a Parcelable. It is built either from a Parcel through CREATOR or by copying
 * another instance.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoMessage implements Parcelable {
    public static final String TAG = "InfoMessage";
    public int result;
    public String type;
    public String display_name;
    public String object_id;
    public String text;

    /**
     * Reads object_id, display_name, text, type and result in the same order that writeToParcel
     * writes them; reordering either side misaligns every later field.
     */
    public InfoMessage(Parcel in){
        object_id = in.readString();
        display_name = in.readString();
        text = in.readString();
        type = in.readString();
        result = in.readInt();
    }

    /**
     * Copies each field; the String references are shared with the source.
     */
    public InfoMessage(InfoMessage copy){
        object_id = copy.object_id;
        display_name = copy.display_name;
        text = copy.text;
        type = copy.type;
        result = copy.result;
    }

    public static final Creator<InfoMessage> CREATOR = new Creator<InfoMessage>() {
        @Override
        public InfoMessage createFromParcel(Parcel in) {
            return new InfoMessage(in);
        }

        @Override
        public InfoMessage[] newArray(int size) {
            return new InfoMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(object_id);
        dest.writeString(display_name);
        dest.writeString(text);
        dest.writeString(type);
        dest.writeInt(result);
    }
}
