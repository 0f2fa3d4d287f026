/*
 * Holds the settings and status of one ringbell in public fields and moves them between Android
 * components as a Parcelable. A ringbell is created three ways: from defaults for a new id, as a
 * copy of another ringbell, or rebuilt from a parcel that writeToParcel filled. The mapping table
 * is the only part of variable length, and it goes last in the parcel. dump writes the
 * configuration to the debug log.
 */
package com.zendelix.apps.vds_common_library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;

public class Ringbell implements Parcelable{

	public static final String TAG = "Ringbell";

	
    /**
     * Status kept as an int and carried with writeInt and readInt. It starts at 0 for a new
     * ringbell and is copied unchanged by the copy constructor.
     */
    public int		isConfigurationValid;
	public int		isConnected;
	
	
	public String	id;				/* Mac Address format X:X:X:X:X:X */
	public int		customId;		/* if != -1 this is the ringbell custom id (fast call on main screen) */
	public String	description;	/* Ringbell description */

	public int		timeout_answer;			/* no answer call timeout */
	public int		timeout_talk;			/* call talking timeout */
	public int		timeout_spy;			/* timeout in case of involuntary or not accepted call (for example video call in manual mode from outdoor) */
	public int		volume_in;				/* ringbell volume in %  */
	public int		volume_out;				/* ringbell microphone volume in % */
	public int		sound_enabled;
	public String	sound_path;
	public int		sound_vol;
	public int		animation_enabled;
	public int		code_enabled;
	public int		reception_enabled;
	public int		splittedCode; /* the last digit for the key code to call the ringbell (in the vidoocode) */
	
	public String	logo_path;		/* full path to extract logo */
	public String	ring_msg;		/* message when ringing - F1 */
	public String	welcome_msg;	/* message when available or calling - F2 */
	public String	intro_msg;		/* message available for nested ringbell - F3 */
	public String	build_name;		/* Name to be displayed in the header  */
	public String	street_number;	/* Street & house number to display */
	
	public int		msg_interval;	/* messaging interval in seconds */
	
	public String	subtype;
	public String version;
	public String sipUri;
	/**
	 * A table of strings to strings. The copy constructor gives each copy its own HashMap, so a
	 * put on a copy leaves the original's table as it was.
	 */
	public HashMap<String, String> mapping;
	
	/**
	 * Fills every field from the id alone. The description also starts as the id, so toString
	 * shows the id until a description is set. Every other String field except sound_path starts
	 * empty rather than null.
	 */
	public Ringbell(String new_id) {
		this.id	 				= new_id;
		this.customId			= -1;
		this.description 		= new_id;
		
		this.timeout_answer 	= 30;
		this.timeout_talk 		= 120;
		this.timeout_spy 		= 30;

		this.volume_in			= 50;
		this.volume_out			= 50;
		this.sound_enabled  = 1;
		this.sound_path = "ring";
		this.sound_vol =  10;
		this.animation_enabled = 0;
		this.code_enabled= 0;
		this.reception_enabled= 0;
		this.splittedCode = 0;

		this.logo_path			= new String();
		this.ring_msg			= new String();
		this.welcome_msg		= new String();
		this.intro_msg			= new String();
		this.build_name			= new String();
		this.street_number		= new String();
		this.msg_interval		= 5;
		
		this.isConnected = 0;
		this.isConfigurationValid = 0;
		
		this.subtype = new String();
		
		this.version = new String();
		this.sipUri = new String();
		this.mapping = new HashMap<String, String>();
	}
	
	/**
	 * Copies field by field. The String fields point to the same objects, which causes no trouble
	 * because Strings are immutable. A null original, or an original whose mapping is null, throws
	 * NullPointerException.
	 */
	public Ringbell(Ringbell originalRingbell) {
		this.id	 				= originalRingbell.id;
		this.customId			= originalRingbell.customId;
		this.description 		= originalRingbell.description;
		
		this.timeout_answer 	= originalRingbell.timeout_answer;
		this.timeout_talk 		= originalRingbell.timeout_talk;
		this.timeout_spy 		= originalRingbell.timeout_spy;
		
		this.volume_in			= originalRingbell.volume_in;
		this.volume_out			= originalRingbell.volume_out;
		this.sound_enabled		= originalRingbell.sound_enabled;
		this.sound_path			= originalRingbell.sound_path;
		this.sound_vol			= originalRingbell.sound_vol;
		this.animation_enabled= originalRingbell.animation_enabled;
		this.code_enabled= originalRingbell.code_enabled;
		this.reception_enabled= originalRingbell.reception_enabled;
		this.splittedCode = originalRingbell.splittedCode;
	
		this.logo_path			= originalRingbell.logo_path;
		this.ring_msg			= originalRingbell.ring_msg;
		this.welcome_msg		= originalRingbell.welcome_msg;
		this.intro_msg			= originalRingbell.intro_msg;
		this.build_name			= originalRingbell.build_name;
		this.street_number		= originalRingbell.street_number;
		this.msg_interval		= originalRingbell.msg_interval;
		this.isConnected = originalRingbell.isConnected;
		this.isConfigurationValid = originalRingbell.isConfigurationValid;
		this.subtype = originalRingbell.subtype;
		
		this.version = originalRingbell.version;
		this.sipUri = originalRingbell.sipUri;
		
		this.mapping = new HashMap<String, String>(originalRingbell.mapping); 
	}
	
	/**
	 * Rebuilds a ringbell from a parcel made by writeToParcel. Each read must match a write in
	 * both position and type. Adding, removing or moving a field on only one side shifts every
	 * later read, so the wrong bytes are read as ints and strings.
	 */
	public Ringbell(Parcel in) {

	    this.id	 				= in.readString();
	    this.customId			= in.readInt(); 
	    this.description 		= in.readString();
		
		this.timeout_answer 	= in.readInt();
		this.timeout_talk 		= in.readInt();
		this.timeout_spy 		= in.readInt();
		
		this.volume_in			= in.readInt();
		this.volume_out			= in.readInt();
		this.sound_enabled		= in.readInt();
		this.sound_path		= in.readString();
		this.sound_vol		= in.readInt();
		this.animation_enabled	= in.readInt();
		this.code_enabled	= in.readInt();
		this.reception_enabled	= in.readInt();
		this.splittedCode = in.readInt();
		
		this.logo_path			= in.readString();
		this.ring_msg			= in.readString();
		this.welcome_msg		= in.readString();
		this.intro_msg			= in.readString();
		this.build_name			= in.readString();
		this.street_number		= in.readString();
		this.msg_interval		= in.readInt();
		this.isConnected	= in.readInt();
		this.isConfigurationValid	= in.readInt();
		this.subtype				= in.readString();
		
		this.version = in.readString();
		this.sipUri = in.readString();
		this.mapping = new HashMap<String, String>();
		// The entry count comes first. When it is 0 the loop is skipped and mapping stays empty. A
		// key that is read twice replaces the earlier value, but a parcel from writeToParcel holds
		// each key only once because the keys come from a map.
		int mappingSize = in.readInt();
		for(int i=0;i<mappingSize;i++) {
			String key = in.readString();
			String value = in.readString();
			mapping.put(key, value);
		}
	}
	
	@Override
	public String toString() {
		return this.description;
	}

	/**
	 * Android looks up this static field by name to rebuild Ringbell objects, and arrays of them,
	 * from a parcel.
	 */
	public static final Parcelable.Creator<Ringbell> CREATOR
	= new Parcelable.Creator<Ringbell>() {
		public Ringbell createFromParcel(Parcel in) {
				return new Ringbell(in);
		}
	
	public Ringbell[] newArray(int size) {
			return new Ringbell[size];
		}
	};

	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	public int describeContents() {
	return 0;
	}

	/**
	 * Writes the fields in the exact order the Parcel constructor reads them. When you add a
	 * field, change both methods together.
	 */
	public void writeToParcel(Parcel parcel, int flags) {

		parcel.writeString(id);
		parcel.writeInt(customId);
		parcel.writeString(description);
		parcel.writeInt(timeout_answer);
		parcel.writeInt(timeout_talk);
		parcel.writeInt(timeout_spy);
		
		parcel.writeInt(volume_in);
		parcel.writeInt(volume_out);
		parcel.writeInt(sound_enabled);
		parcel.writeString(sound_path);
		parcel.writeInt(sound_vol);
		parcel.writeInt(animation_enabled);
		parcel.writeInt(code_enabled);
		parcel.writeInt(reception_enabled);
		parcel.writeInt(splittedCode);
		parcel.writeString(logo_path);
		parcel.writeString(ring_msg);
		parcel.writeString(welcome_msg);
		parcel.writeString(intro_msg);
		parcel.writeString(build_name);
		parcel.writeString(street_number);
		parcel.writeInt(msg_interval);
		parcel.writeInt(isConnected);
		parcel.writeInt(isConfigurationValid);
		parcel.writeString(subtype);
		parcel.writeString(version);
		parcel.writeString(sipUri);
		
		// The keys are copied to an array first, and each value is looked up by its key. The order
		// the keys come out in does not matter, because the reader puts each pair into a HashMap.
		// For example, a map with two entries writes 2, then key1, value1, key2, value2.
		parcel.writeInt(mapping.size());
		String[] keys = mapping.keySet().toArray(new String[mapping.size()]);
		for(int i=0;i<keys.length;i++) {
			String key = keys[i];
			String value = mapping.get(key);
			parcel.writeString(key);
			parcel.writeString(value);
		}
	}
	

	/* Log the whole configuration */
	public void dump() {
		// Every line goes out at debug level under the Ringbell tag. The mapping is printed
		// through HashMap's toString, in the form {key=value, ...}.
		Log.d(TAG, " -- RingBell Configuration --");
		Log.d(TAG, "  ID: " 				+ this.id);
		Log.d(TAG, "  Custom ID: " 			+ this.customId);
		Log.d(TAG, "  Description: " 		+ this.description);
		Log.d(TAG, "  Timeout Answer: " 	+ this.timeout_answer);
		Log.d(TAG, "  Timeout Talk: " 		+ this.timeout_talk);
		Log.d(TAG, "  Timeout Spy: " 		+ this.timeout_spy);
		Log.d(TAG, "  Volume IN: " 			+ this.volume_in);
		Log.d(TAG, "  Volume OUT: " 		+ this.volume_out);
		Log.d(TAG, "  Sound Enabled: " 		+ this.sound_enabled);
		Log.d(TAG, "  Sound Path: " 		+ this.sound_path);
		Log.d(TAG, "  Sound Volume: " 		+ this.sound_vol);
		Log.d(TAG, "  Animation enabled: "	+ this.animation_enabled);
		Log.d(TAG, "  Code enabled: "	+ this.code_enabled);
		Log.d(TAG, "  Reception enabled: "	+ this.reception_enabled);
		Log.d(TAG, "  Logo: " 			+ this.logo_path);
		Log.d(TAG, "  Message Ringing: " 	+ this.ring_msg);
		Log.d(TAG, "  Message Welcome: " 	+ this.welcome_msg);
		Log.d(TAG, "  Message Instruction: "+ this.intro_msg);
		Log.d(TAG, "  Building Name: " 		+ this.build_name);
		Log.d(TAG, "  Street number: " 		+ this.street_number);
		Log.d(TAG, "  Messages Interval: "	+ this.msg_interval);
		
		Log.d(TAG, "  SubType: " 			+ this.subtype);
		Log.d(TAG, "  Version: " 			+ this.version);
		Log.d(TAG, "  sipUri: " 			+ this.sipUri);
		Log.d(TAG, "  ConnectionStatus: " 	+ this.isConnected);
		Log.d(TAG, "  ValidityStatus: " 	+ this.isConfigurationValid);
		Log.d(TAG, "  Mapping: " 	+ this.mapping);
	}
}
