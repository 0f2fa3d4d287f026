/*
 * Runs a home-screen widget that shows a presence icon, an optional end time for the unavailable
 * state, and up to four buttons for power functions. Enabling the widget asks a service for the
 * controller's function list, and onReceive takes the reply, keeps it in the static mFunctions,
 * and keeps only the functions named in the "buttonsSet" preferences, in their stored order. A
 * broadcast with ACTION_BUTTONS_SETTINGS runs the same filtering again on the cached list. Each
 * path then calls onUpdate, which reads the presence state and time file, rebuilds every widget
 * instance, and keeps a one-minute alarm running while an end time is still ahead.
 */
package com.zensavik.vds_phone.widgets;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.widget.RemoteViews;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.PowerFunction;
import com.zensavik.vds_phone.ChoosePresenceWidgetButtons;
import com.zensavik.vds_phone.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PresenceWidget extends AppWidgetProvider{


		public static final String ACTION_BUTTONS_SETTINGS = "android.appwidget.action.ACTION_BUTTONS_SETTINGS";
		private static final String TAG = "PresenceWidget";
	    /**
	     * Scratch list that pairs each matched function with its preference order; it is cleared
	     * and rebuilt on each filtering pass.
	     */
	    public List<ButtonToOrder> buttons_toVis = new ArrayList<ButtonToOrder>();
	    
	    /**
	     * Static, so the last function list received survives between broadcasts even when each is
	     * handled by a new provider object.
	     */
	    private static List<PowerFunction> mFunctions = new ArrayList<PowerFunction>();
	    /**
	     * The filtered, sorted functions that onUpdate turns into buttons; only the first LIMIT of
	     * them are drawn.
	     */
	    private static List<PowerFunction> mFunctions_to_visualize = new ArrayList<PowerFunction>();
	    
	    /**
	     * Delay of the one-shot refresh alarm that onUpdate sets while an end time is pending.
	     */
	    private static final int UPDATE_MILLIS = 60 * 1000;
		/**
		 * Name of a file in the app's files directory whose first line holds the unavailable end
		 * time in epoch milliseconds, or -1 for no end.
		 */
		public static final String TIME_FILE = "availableTime";
		private long mEndTime;
		private boolean mUnavailable = true;
		public static final int LIMIT = 4;
	    Map<String, ?> map;
	    public static final String PREF_NAME = "buttonsSet";
	    private SharedPreferences prefs_buttonsSet;
	    /**
	     * Pairs a function with the integer stored for it in the "buttonsSet" preferences, so
	     * StartComparator can sort by that number.
	     */
	    public class ButtonToOrder{

	    	private PowerFunction powerfunction;
	    	private int orderNumber;

	    	public ButtonToOrder(PowerFunction f, int n){
	    		powerfunction=f;
	    		orderNumber=n;
	    	}

	    	public long getOrdernumber() {
	    		return orderNumber;
	    	}

	    	public void setOrdernumber(int n) {
	    		this.orderNumber = n;
	    	}

	    	public PowerFunction getPowerfunction() {
	    		return powerfunction;
	    	}

	    	public void setPowerfunction(PowerFunction f) {
	    		this.powerfunction = f;
	    	}

	    }




	   
		public PresenceWidget(){
			super();

			Log.d(TAG, "created--->");
		
		}
	
	    	//called when widget is first instantiated (i.e. the first one)
		@Override
		public void onEnabled(Context context) {
			super.onEnabled(context);
			Log.d(TAG, "WIDGET ENABLED");
			requestData(context);
		}
	
		/**
		 * The service is given the name of the first account of that type as "object_id", or null
		 * when the device has no such account; onReceive handles the broadcast carrying the same
		 * command and a "list" extra.
		 */
		private void requestData(Context context) {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.zensavik.infiniteplay");
			String me = accounts.length > 0 ? accounts[0].name : null;
			 	Intent i = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER);
			   i.putExtra("object_id",me);
	            context.startService(i);
		}

	// intercept clicks to buttons
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class first routes standard widget actions such as updates and deletions to
		// onUpdate and onDeleted; the code below handles only the custom ones.
		super.onReceive(context, intent);

		int command = intent.getIntExtra("command", 0);

		// Re-filters the cached mFunctions against the current preferences without asking the
		// service again, so it shows nothing new until a function list has been received.
		if(intent.getAction().equals(ACTION_BUTTONS_SETTINGS)){

			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, PresenceWidget.class));
			mFunctions_to_visualize.clear();
			buttons_toVis.clear();
			if (map != null){
				map.clear();
			}
			prefs_buttonsSet = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			map = prefs_buttonsSet.getAll();

			//Order functions list based on preference order.

			if(mFunctions.size() > 0){
				for (int i = 0; i < mFunctions.size(); i ++){
					for (Entry<String, ?> entry : map.entrySet()) {

						// Builds the preference key as powerId:position#function, e.g. powerId
						// "abc", position 2, function 5 gives "abc:2#5"; a function is shown only
						// if a preference with that exact key exists, and its Integer value
						// becomes the sort order.
						String devicepos_funct = mFunctions.get(i).powerId.concat(":").concat(Integer.toString(mFunctions.get(i).position).concat("#").concat(Integer.toString(mFunctions.get(i).function)));

						if(devicepos_funct.compareTo(entry.getKey())== 0){
							ButtonToOrder orderButtons = new ButtonToOrder(mFunctions.get(i),((Integer)entry.getValue()).intValue());
							buttons_toVis.add(orderButtons);
							break;

						}
					}		
				}
				
				Collections.sort(buttons_toVis, new StartComparator());
				for (int k = 0; k < buttons_toVis.size(); k++){
					mFunctions_to_visualize.add(buttons_toVis.get(k).getPowerfunction());
				}
			}else{
				Log.i(TAG, "  mFunctions.size()  " + mFunctions.size());
			}
			onUpdate(context, widgetManager, appWidgetIds);

		}else{
			switch (command) {

			case CommonDefs.CMD_VDS_ALLPOWERFUNCTIONS_BY_CONTROLLER:

				Log.d(TAG, "^^^^^^^^ Received command " + CommonDefs.cmd_name.get(command));

				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, PresenceWidget.class));

				// Replaces the cached list with the one the service sent, which the settings
				// action reuses later.
				mFunctions = intent.getParcelableArrayListExtra("list");
				prefs_buttonsSet = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				if (map != null){
					map.clear();
				}
				map = prefs_buttonsSet.getAll();
				mFunctions_to_visualize.clear();
				buttons_toVis.clear();			

				//Order functions list based on preference order.
				if(mFunctions.size() > 0){
					for (int i = 0; i < mFunctions.size(); i ++){
						for (Entry<String, ?> entry : map.entrySet()) {

							String devicepos_funct = mFunctions.get(i).powerId.concat(":").concat(Integer.toString(mFunctions.get(i).position).concat("#").concat(Integer.toString(mFunctions.get(i).function)));

							if(devicepos_funct.compareTo(entry.getKey())== 0){
								ButtonToOrder orderButtons = new ButtonToOrder(mFunctions.get(i),((Integer)entry.getValue()).intValue());
								buttons_toVis.add(orderButtons);
								break;

							}
						}		
					}
					
					Collections.sort(buttons_toVis, new StartComparator());
					for (int k = 0; k < buttons_toVis.size(); k++){
						mFunctions_to_visualize.add(buttons_toVis.get(k).getPowerfunction());
					}
				}else{
					Log.i(TAG, "  mFunctions.size()   " + mFunctions.size());
				}
				onUpdate(context, widgetManager, appWidgetIds);

				break;
			}
		}
	}


	// this is our updater
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Reads the shared presence state from "sip_preferences" in multi-process mode, so a value
		// written by another process is picked up.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(TAG, "Functions count: " + mFunctions.size() + ", widgets count: " + appWidgetIds.length);
		
		SharedPreferences preferences;
		
		preferences = context.getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
		mUnavailable = preferences.getBoolean("pref_unavailable_state", false);
		Log.d(TAG, "onUpdate, is unavailable: " + mUnavailable );
		
		
		boolean actAvailable = !mUnavailable;
				
		String endtime = "";
		boolean doSetUpdate = false;
		// When unavailable, the time file decides the label: a missing, empty, unreadable or
		// non-numeric file clears it, and an empty file is also deleted.
		if (!actAvailable) {
			
			BufferedReader avtime = null;
			try{
				String filename = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), TIME_FILE);
				Log.d(TAG, "READ from file: " + filename);
				avtime = new BufferedReader(new FileReader(filename));
				String tmpEndTime = avtime.readLine();
				Log.d(TAG, "READ from file: " + tmpEndTime);
				if (tmpEndTime == null) {
					Log.d(TAG, "File present, but no timestamp found.");
					endtime = "";
					actAvailable = true;
					context.deleteFile(TIME_FILE);
				} else {
					mEndTime = Long.parseLong(tmpEndTime);
					// The stored value -1 is always in the past, so it takes this branch and shows
					// "ever"; any other past time means the unavailable period is over.
					if (Calendar.getInstance().getTimeInMillis() >= mEndTime) {
						
						if (mEndTime == -1) {
							endtime = "ever";
						}else{
							Log.d(TAG, "End time for unavailable is no more valid.");
							endtime = "";
							actAvailable = true;
							// Tell the service the user is available again.
							Intent i = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_CHANGE_AVAILABLE);
							i.putExtra("available", true);
							context.startService(i);
							context.deleteFile(TIME_FILE);
							Editor edit = preferences.edit();
							edit.putBoolean("pref_unavailable_state", false);
							edit.commit();
							mUnavailable = false;
						}
					} else {
						// Show the time.
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(mEndTime);
						// A future end time is shown as hours and minutes, e.g. an end of 14:05
						// prints "14:05", and doSetUpdate keeps the minute alarm going until that
						// time is reached.
						endtime = String.format("%02d:%02d",
								cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
						Log.d(TAG, "Valid end time found: " + endtime);
						doSetUpdate = true; // Lets update this view in time.
					}
				}
			} catch (FileNotFoundException e) {
				// This is not an error, just set it available.
				Log.d(TAG, "time file not found, set available.");
				endtime = "";
				actAvailable = true;
			} catch (IOException e) {
				Log.d(TAG, "Error reading time file: " + e.getMessage());
				endtime = "";
				actAvailable = true;
			} catch (NumberFormatException e) {
				Log.d(TAG, "Cannot format timestamp string to number.");
				endtime = "";
				actAvailable = true;
			}
			if (avtime != null) {
				try {
					avtime.close();
				} catch (Exception e) {
				}
			}
		}
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			
			int appWidgetId = appWidgetIds[i];

			// Construct the RemoteViews object.  We will use this to
			// update the Widget's onscreen UI.

			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.presencewidget);
			// Both calls target R.id.container; the chooser intent bound afterwards is the one a
			// click on it uses.
			updateViews.setOnClickPendingIntent(R.id.container,
					buildButtonPendingIntent(context, ACTION_BUTTONS_SETTINGS));
			
			//remote view for pick functions activity
			Intent presenceChooser = new Intent(context.getApplicationContext(), ChoosePresenceWidgetButtons.class);
			presenceChooser.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Using the widget id as request code gives each instance its own PendingIntent, so
			// each chooser is opened with the id of the widget that was tapped.
			PendingIntent pendingChooser = PendingIntent.getActivity(context, appWidgetId, presenceChooser, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.container, pendingChooser);
			
			
			Intent presenceSetting = new Intent(context.getApplicationContext(), PresenceSettings.class);
			PendingIntent pendingSetting = PendingIntent.getActivity(context, 0, presenceSetting, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.icon, pendingSetting);
			
			
			
			

			Intent feedbackIntent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_TOOL_COMMAND);
			
			// Old buttons are removed first so a changed or shorter list does not leave stale
			// buttons behind.
			updateViews.removeAllViews(R.id.btn_container);

			int functionsSize = mFunctions_to_visualize.size();

			// Caps the button count, e.g. six visible functions give four buttons and two give
			// two.
			int count = functionsSize > LIMIT ? LIMIT : functionsSize;
		
			
			for (int j = 0; j < count; j++) {
				
				Log.d(TAG, "Adding button " + j);
				PowerFunction f = mFunctions_to_visualize.get(j);

				feedbackIntent.putExtra("function", f);

				Log.i("PresenceWidget", "[" + this + "] render function with ID: " + f);

				// The same Intent is reused with a new "function" extra each time; request code j
				// keeps a separate PendingIntent per slot, and FLAG_UPDATE_CURRENT writes the new
				// extra into an existing one.
				PendingIntent feedback = PendingIntent.getService(context, j, feedbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				RemoteViews buttons = new RemoteViews(context.getPackageName(), R.layout.presencewidget_item);
				buttons.setImageViewResource(R.id.btn_cmd1, CommonDefs.func2DrawableResource(f.function));
				buttons.setOnClickPendingIntent(R.id.btn_cmd1, feedback);
				updateViews.addView(R.id.btn_container, buttons);
				
			}
			
			
			// The icon follows mUnavailable, the stored state, which is reset only when an expired
			// end time was found above.
			if (mUnavailable) {
				updateViews.setImageViewResource(R.id.icon, 
						R.drawable.ic_home_unavailable);
			} else {
				updateViews.setImageViewResource(R.id.icon, 
						R.drawable.ic_home_available);
			}
			
			
			if (!endtime.isEmpty()) {
				// Comment to remove end time from view
				updateViews.setTextViewText(R.id.endtime, endtime);
			} else {
				updateViews.setTextViewText(R.id.endtime, "");
			}
			
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}
		
		
		if (doSetUpdate) {
			Log.d(TAG, "Scheduling custom update. ");
			// The alarm PendingIntent is built once and kept in mUPI, so the widget ids in it are
			// those from the first time it was built.
			if (mUPI == null) {
				Log.d(TAG, "Generating new PendingIntent");
				final Intent i = new Intent(context.getApplicationContext(),
						PresenceWidget.class);
				i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

				mUPI = PendingIntent.getBroadcast(
						context, 
						0,
						i,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			// Get the AlarmManager service
			AlarmManager am = (AlarmManager)context.getSystemService(
					Context.ALARM_SERVICE);
			// One-shot alarm: it sends ACTION_APPWIDGET_UPDATE, which runs onUpdate again, and
			// that run sets the next alarm only while the end time is still ahead.
			am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() 
					+ UPDATE_MILLIS, mUPI);
		} else {
			cancelPendingUpdate(context);
		}	
		
		
	}	
	
	
	
	
	
	
	
	/**
	 * Static so the alarm set in one call can be cancelled later from another provider object.
	 */
	static PendingIntent mUPI;
	
	/**
	 * Builds a broadcast with only an action and request code 0; a null action leaves the intent
	 * with no action set.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context,String action) {

		Intent intent = new Intent();

		if(action!=null){
			intent.setAction(action);
		}

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}





	/**
	 * Applies one set of views to every instance of this widget at once, unlike onUpdate, which
	 * updates each id separately.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews views) {
		ComponentName myWidget = new ComponentName(context, PresenceWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(myWidget, views);
	}

	//called when widget instances are deleted.
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// The stored button order is shared by every widget instance, so it is cleared only when
		// the last instance is deleted.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, PresenceWidget.class)).length > 0) return;
		// Clears the stored button order and then removes its backing XML file at the usual
		// shared_prefs path for this package.
		prefs_buttonsSet = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefs_buttonsSet.edit().clear().commit();
		String xmlFile = "/data/data/".concat(context.getPackageName()).concat("/shared_prefs/").concat(PREF_NAME).concat(".xml");
		File preferencesFile = new File(xmlFile);
		preferencesFile.delete();
		mFunctions_to_visualize.clear();
		mFunctions.clear();
		if (map != null){
			map.clear();
		}
		// Stops any refresh alarm, since no widget is left to update.
		cancelPendingUpdate(context);
	}	






	/**
	 * Deletes the top-level entries of the cache directory; listFiles returns null when the
	 * directory cannot be listed, and the method then returns early.
	 */
	public void clearCache(Context context){

		Log.i(TAG, "Clearing Cache.");
		File cacheDir = context.getCacheDir();
		File[] files = cacheDir.listFiles();
		if(files == null)return;
		for (File f:files)
			f.delete();
	}


	/**
	 * Sorts ascending by order number, e.g. orders 3 and 1 give 2, so the button with order 1
	 * comes first.
	 */
	class StartComparator implements Comparator<ButtonToOrder> {

		@Override
		public int compare(ButtonToOrder lhs, ButtonToOrder rhs) {
			return (int) (lhs.getOrdernumber() - rhs.getOrdernumber());
		}
	}
	
	/**
	 * Cancels only the alarm tied to mUPI; when no PendingIntent has been built yet, there is
	 * nothing to cancel.
	 */
	public void cancelPendingUpdate(Context context) {
		if (mUPI != null) {
			Log.d(TAG, "Deleting pending timer update");
			AlarmManager am = (AlarmManager)context.getSystemService(
					Context.ALARM_SERVICE);
			am.cancel(mUPI);
		}
	}

}
