package com.zensavik.vds_phone;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Plain clickable preference of the settings screen (friendly name, avatar): it stores nothing by
 * itself; SettingsFragment handles the click and sets the summary.
 */
public class MyPreference extends Preference {

	/**
	 * This two-argument constructor lets the preference be inflated from the settings XML.
	 */
	public MyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
