/*
 * Holds one light setting of a ringbell and passes it between components as a Parcelable. The
 * setting covers which light, how it is switched, its colour, brightness, speed and a start and
 * end time. All eleven fields are ints, and the Parcel constructor reads them in the order
 * writeToParcel writes them. The nested constant classes list the values expected in type and
 * mode, but nothing in this class checks the fields against them.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RingbellLights implements Parcelable {

	public static final String TAG = "RingbellLight";

	/**
	 * An inner class holding int constants. Its fields are reached without an instance, for
	 * example RingbellLights.LightType.CAMERA, which is 2.
	 */
	public class LightType {
		public static final int LABELS	= 0;
		public static final int OUTLINE	= 1;
		public static final int CAMERA	= 2;
	}
	
	/**
	 * Values for the mode field, numbered 0 to 6.
	 */
	public class ActivationMode {
		public static final int ALWAYS_OFF	= 0;
		public static final int ALWAYS_ON	= 1;
		public static final int LIGHT_SENSOR	= 2;
		public static final int PRESENCE	= 3;
		public static final int TIMER	= 4;
		public static final int KEY_PRESS	= 5;
		public static final int RANDOM	= 6;
	}
	
	public int type;
	public int mode;
	public int red;
	public int green;
	public int blue;
	public int brightness;
	public int speed_in_seconds;
	public int start_hour;
	public int start_minute;
	public int end_hour;
	public int end_minute;
	
	
	/**
	 * The value -1 marks each setting as unset. It lies outside every LightType and ActivationMode
	 * constant, so it can be told apart from a real choice.
	 */
	public RingbellLights () {
		/* Set default values for Null elements */
		this.type = -1;
		this.mode = -1;
		this.red = -1;
		this.green = -1;
		this.blue = -1;
		this.brightness = -1;
		this.speed_in_seconds = -1; 
		this.start_hour = -1;
		this.start_minute = -1;
		this.end_hour = -1;
		this.end_minute = -1;
	}
	
	/**
	 * Reads the eleven ints in the order writeToParcel writes them. A change to one side must also
	 * be made on the other, or every later field is read into the wrong member.
	 */
	public RingbellLights(Parcel in) {

	    this.type = in.readInt();
	    this.mode = in.readInt();
	    this.red = in.readInt();
	    this.green = in.readInt();
	    this.blue = in.readInt();
	    this.brightness = in.readInt();
	    this.speed_in_seconds = in.readInt();
	    this.start_hour = in.readInt();
	    this.start_minute = in.readInt();
	    this.end_hour = in.readInt();
	    this.end_minute = in.readInt();
	}
	
	/**
	 * Copies each field. Because all of them are ints, the copy shares no state with the original.
	 */
	public RingbellLights(RingbellLights originalRingbellLights) {
		this.type = originalRingbellLights.type;
	    this.mode = originalRingbellLights.mode;
	    this.red = originalRingbellLights.red;
	    this.green = originalRingbellLights.green;
	    this.blue = originalRingbellLights.blue;
	    this.brightness = originalRingbellLights.brightness;
	    this.speed_in_seconds = originalRingbellLights.speed_in_seconds;
	    this.start_hour = originalRingbellLights.start_hour;
	    this.start_minute = originalRingbellLights.start_minute;
	    this.end_hour = originalRingbellLights.end_hour;
	    this.end_minute = originalRingbellLights.end_minute;
	}
	
	@Override
	public String toString() {
		// Shows only the type number. For example, an outline light gives "RingbellLights type:
		// 1".
		return "RingbellLights type: " + this.type;
	}

	public static final Parcelable.Creator<RingbellLights> CREATOR = new Parcelable.Creator<RingbellLights>() {
		public RingbellLights createFromParcel(Parcel in) {
			return new RingbellLights(in);
		}

		public RingbellLights[] newArray(int size) {
			return new RingbellLights[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeInt(type);
		parcel.writeInt(mode);
		parcel.writeInt(red);
		parcel.writeInt(green);
		parcel.writeInt(blue);
		parcel.writeInt(brightness);
		parcel.writeInt(speed_in_seconds);
		parcel.writeInt(start_hour);
		parcel.writeInt(start_minute);
		parcel.writeInt(end_hour);
		parcel.writeInt(end_minute);
	}

	/* Log the whole configuration */
	public void dump() {
		// Logs all eleven values at debug level under the RingbellLight tag, including any -1
		// values that were never set.
		Log.d(TAG, " -- RingbellLights Configuration --");
	    Log.d(TAG, "  Type: " + this.type);
	    Log.d(TAG, "  Mode: " + this.mode);
	    Log.d(TAG, "  Red: " + this.red);
	    Log.d(TAG, "  Green: " + this.green);
	    Log.d(TAG, "  Blue: " + this.blue);
	    Log.d(TAG, "  Brightness: " + this.brightness);
	    Log.d(TAG, "  Speed: " + this.speed_in_seconds);
	    Log.d(TAG, "  Start Hour: " + this.start_hour);
	    Log.d(TAG, "  Start Minute: " + this.start_minute);
	    Log.d(TAG, "  End Hour: " + this.end_hour);
	    Log.d(TAG, "  End Minute: " + this.end_minute);
	}
}
