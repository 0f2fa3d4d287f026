/*
 * Lets the user switch presence between available and unavailable, pick how long the unavailable
 * state lasts, pick an optional recorded message, and choose whether callers may leave messages.
 * The state is read from the "sip_preferences" store in onCreate. The buttons and spinners only
 * change the fields mIsAvailable, mEndTime and mSelectedFilePath until onOk. onOk saves those
 * fields, sends CMD_VDS_CHANGE_AVAILABLE to the service, writes the end time to the private file
 * "availableTime" and broadcasts an update to every PresenceWidget instance. The message list is
 * rebuilt when the user returns from MessageRecorder.
 */
package com.zensavik.vds_phone.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zensavik.vds_phone.MessageRecorder;
import com.zensavik.vds_phone.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

public class PresenceSettings extends Activity implements AdapterView.OnItemSelectedListener {
	private static final String TAG = "PresenceSettings";
	
	ImageView mBtnAvailable;
	ImageView mBtnNotAvailable;
	TextView mTitle;
	View mFrame;
	View mDetails;
	Spinner mTimeEntries;
	Spinner mMessageTitles;
	Button mBtnOk;
	Button mBtnKo;
	
	/**
	 * Inverse of pref_unavailable_state; configureUI and onOk both branch on it.
	 */
	private boolean mIsAvailable = false;
	private boolean allowMessages = false;
	/**
	 * An empty string means no message; updateAvailability adds message extras only when this is
	 * non-empty.
	 */
	private String mSelectedFilePath = "";
	
	/**
	 * Parallel to the time spinner's entries; each is parsed as a long millisecond duration, where
	 * 0 means available and -1 means unavailable until changed.
	 */
	private String[] mTimeValues;
    /**
     * Parallel to the message spinner's titles; index 0 is the "None" entry with an empty path.
     */
    private String[] mMessageFiles;
	/**
	 * A relative duration, not a clock time; only updateAvailability's local copy is turned into
	 * an absolute time.
	 */
	private long mEndTime = 0;
	/** Set while the message recorder is open so the message list is reloaded on return. */
    private boolean isPausingForRecorder = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presence_dialog);
		mFrame = findViewById(R.id.dialog);
		mTitle = (TextView)findViewById(R.id.txt_title);
		mBtnAvailable = (ImageView)findViewById(R.id.btn_avail);
		mBtnNotAvailable = (ImageView)findViewById(R.id.btn_noavail);
		mDetails = findViewById(R.id.details);
		mTimeEntries = (Spinner)findViewById(R.id.spin_time);
		mMessageTitles = (Spinner)findViewById(R.id.spin_message);
		mTimeEntries.setOnItemSelectedListener(this);
		mMessageTitles.setOnItemSelectedListener(this);
		
		SharedPreferences prefs = getSharedPreferences("sip_preferences", MODE_MULTI_PROCESS);
		mIsAvailable = !prefs.getBoolean("pref_unavailable_state", false);
		// This holds the duration last chosen, because onOk stores mEndTime before
		// updateAvailability adds the current time to its own copy.
		mEndTime = Long.parseLong(prefs.getString("pref_unavailable_time", "0"));
		allowMessages = prefs.getBoolean("pref_let_caller_leave_message", false);
		/* Setup checkbox: */
		CheckBox sms_pref = (CheckBox)findViewById(R.id.allow_message);
		// Later toggles are saved at once by on_allow_messages, not by onOk.
		sms_pref.setChecked(allowMessages);
		mTimeValues = getResources().getStringArray(R.array.available_values);
		
		setMessageAdapter(mMessageTitles);
		configureUI();
	}

	private void configureUI() {
		// The left-hand button is drawn pulled right by a -20 margin, and the other button gets 5.
		// The params must be set back on the views for the change to take effect.
		RelativeLayout.LayoutParams lpA = (RelativeLayout.LayoutParams)mBtnAvailable.getLayoutParams();
		RelativeLayout.LayoutParams lpNA = (RelativeLayout.LayoutParams)mBtnNotAvailable.getLayoutParams();
		if (mIsAvailable) {
			mDetails.setVisibility(View.INVISIBLE);
			mFrame.setBackgroundResource(R.drawable.presence_dialog_bg_green);
			mTitle.setText(R.string.available);
			lpA.rightMargin=-20;
			lpNA.rightMargin=5;
		} else {
			mDetails.setVisibility(View.VISIBLE);
			mFrame.setBackgroundResource(R.drawable.presence_dialog_bg_red);
			mTitle.setText(R.string.unavailable);
			lpA.rightMargin=5;
			lpNA.rightMargin=-20;
		}
		mBtnAvailable.setLayoutParams(lpA);
		mBtnNotAvailable.setLayoutParams(lpNA);
	}

	@Override
	protected void onResume() {
	    // The flag is set in openMessageRecorder, so only a return from the recorder rebuilds the
	    // list, which then shows newly recorded messages.
	    if (isPausingForRecorder) {
	        Log.d(TAG, "We are returning from MessageRecorder");
	        isPausingForRecorder = false;
	        setMessageAdapter(mMessageTitles);
	    }
	    super.onResume();
	}
	
	public void onOk(View view){
		// The time spinner sets mEndTime even while "available" is shown; available means 0.
		if (mIsAvailable) mEndTime = 0;
		SharedPreferences prefs = getSharedPreferences("sip_preferences", MODE_MULTI_PROCESS);
		prefs.edit()
		.putBoolean("pref_unavailable_state", !mIsAvailable)
		.putString("pref_unavailable_time", String.valueOf(mEndTime))
		.putString("pref_unavailable_message",mSelectedFilePath)
		.putBoolean("pref_let_caller_leave_message", allowMessages)
		.apply();
		
		updateAvailability(mEndTime);
		finish();
	}
	
	public void onCancel(View view){
		Log.d(TAG, "Exiting doing nothing.");
		finish();
	}
	
	public void openMessageRecorder(View v) {
	    // Start the voicemail recorder activity
	    final Intent recorder = new Intent(getApplicationContext(), MessageRecorder.class);
	    // The flag is set before starting the recorder so that the onResume after its return sees
	    // it.
	    isPausingForRecorder = true;
	    startActivity(recorder);
	}

	/**
	 * Saves right away, so pressing Cancel afterwards does not undo a checkbox change.
	 */
	public void on_allow_messages(View v){
		SharedPreferences prefs = getSharedPreferences("sip_preferences", MODE_MULTI_PROCESS);
		allowMessages = ((CheckBox)v).isChecked();
		Log.d("PRESENCE WIDGET SETTINGS","Allow messages: "+allowMessages);
		prefs.edit()
		.putBoolean("pref_let_caller_leave_message", allowMessages)
		.apply();
	}

	public void setAvailable(View v){
		boolean oldValue = mIsAvailable;
		switch (v.getId()) {
		
		case R.id.btn_avail:
			mIsAvailable = true;
			mEndTime = 0;
			break;
		case R.id.btn_noavail:
			mIsAvailable = false;
			// Switching to unavailable resets the duration to the first time entry; the spinner
			// overrides it when the user picks another entry.
			mEndTime = Long.parseLong(mTimeValues[0]);
			break;
		default:
			break;
		}
		
		// Redraws only on a real change, so tapping the already selected button does nothing.
		if(mIsAvailable!=oldValue) configureUI();
	}

	private void updateAvailability(long time){
		// Send the new presence state to the service
		Intent updatePresence = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_CHANGE_AVAILABLE);
		// time values:
		// time = 0: available
		// time = -1: unavailable until set to available again
		// otherwise: unavailable for time milliseconds from now
		if (time==0){
			updatePresence.putExtra("available", true);
			startService(updatePresence);
			// Being available removes any stored end time instead of writing one.
			deleteFile("availableTime");
			updateWidget();
			return;
		}
		
		//send unavailable with optional message according to settings
		updatePresence.putExtra("available", false);
		updatePresence.putExtra("voicemail", allowMessages);
		// When a message file is chosen, the intent carries type 1 with the file as in_path and a
		// fixed out_path.
		if (!mSelectedFilePath.isEmpty()){
			updatePresence.putExtra("type", 1);
			updatePresence.putExtra("in_path", mSelectedFilePath);
			updatePresence.putExtra(
					"out_path", "/opt/asterisk/var/lib/asterisk/sounds/zensavik/");
		}
		startService(updatePresence);
		
		// Turn the relative duration into an absolute end time
		if (time==-1){
			Log.d(TAG, "Unavailable ever");
		} else {	
			Log.d(TAG, "updateAvailability with: "+time);
			Calendar cal = Calendar.getInstance();
			long currentTime = cal.getTimeInMillis();
			Log.d(TAG,"current millis: "+currentTime);
			Log.d(TAG, "current time: "+DateFormat.format("ddd hh:mm", currentTime));
			// For example, a time of 3600000 with a current time of T stores T + 3600000, one hour
			// from now.
			time += currentTime;
			Log.d(TAG, "new end time: "+DateFormat.format("ddd hh:mm", time));
		}
		
		// Store the end time in a private file
		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			FileOutputStream fos = openFileOutput("availableTime",MODE_PRIVATE);
			fos.write(String.valueOf(time).getBytes());
			fos.flush();
			fos.close();
			// This runs only after a successful write; on IOException the widget is not refreshed.
			updateWidget();
		} catch (IOException e) {
			Log.d(TAG, "Exception writing time to file: "+e.getMessage());
		}
	}
	
	private void updateWidget(){
		// An explicit ACTION_APPWIDGET_UPDATE carrying every PresenceWidget id makes the
		// provider's onUpdate redraw all of its instances.
		Intent updateWidget = new Intent(getApplicationContext(), PresenceWidget.class);
		updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		ComponentName cn = new ComponentName(PresenceSettings.this, PresenceWidget.class);
		int[] ids = AppWidgetManager.getInstance(PresenceSettings.this).getAppWidgetIds(cn);
		updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(updateWidget);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The two spinners share this listener and are told apart by reference.
		if (parent.equals(mTimeEntries)) {
			Log.d(TAG, "Selected pos "+pos+" from time entries");
			mEndTime = Long.parseLong(mTimeValues[pos]);
		} else if (parent.equals(mMessageTitles)) {
            // pos indexes mMessageFiles, which setMessageAdapter builds in the same order as the
            // titles.
            Log.d(TAG, "Selected pos "+pos+", message file: " + mMessageFiles[pos]);
            mSelectedFilePath = mMessageFiles[pos];
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	private void setMessageAdapter(Spinner spinner) {
        // The "AudioTracksName" store maps each message title to its file path.
        SharedPreferences prefs = getSharedPreferences("AudioTracksName", MODE_PRIVATE);
        Map<String,?> m = prefs.getAll();
        
        // One extra slot holds "None". An empty store still yields a one-entry list.
        String[] titles = new String[m.size() + 1];
        mMessageFiles = new String[m.size() + 1];
        
        // Add the 'None' option
        int i = 0;
        titles[i] = "None";
        mMessageFiles[i] = "";
        i++;
        
        for (Map.Entry<String, ?> entry : m.entrySet()) {
            Log.i(TAG, "key is " + entry.getKey() + " and value is " + entry.getValue());
            titles[i] = entry.getKey();
            // Each stored value must be a String, or this cast throws. Titles and paths are filled
            // in the same loop, so they stay aligned whatever order the map iterates in.
            mMessageFiles[i] = (String) entry.getValue();
            i++;
        }
      
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, android.R.id.text1, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
}
