/*
 * Serves as a home screen that starts VideoService and shows a grid of the activities declaring
 * ACTION_MAIN with the VIDEOPHONESYSTEM category, launching the tapped one in a fresh task.
 * buildData runs once in onCreate and turns each ResolveInfo into an InfoObject for
 * InfoObjectAdapter. onItemClick reads the same InfoObject back by position to build the launch
 * intent. Binding to VideoService, which fills the static mService exposed by getService, happens
 * only when testService is true, as does the StrictMode relaxation. Nothing here changes
 * testService from its initial false value.
 */
package com.zensavik.vds_phone.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zendelix.apps.vds_common_library.InfoObject;
import com.zendelix.apps.vds_common_library.InfoObjectAdapter;
import com.zensavik.vds_phone.R;
import com.zensavik.vds_phone.services.VideoService;

import java.util.List;

public class PhoneLauncherActivity extends Activity 
	implements AdapterView.OnItemClickListener
{
	private static final String TAG = "PhoneLauncherActivity";
	
	/**
	 * Static so that getService can hand the bound service to other classes; it stays null until
	 * onServiceConnected runs and keeps the last instance after a disconnect.
	 */
	public static VideoService mService;
	private boolean mBound = false;
	private boolean testService = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            VideoService.LocalBinder binder = (VideoService.LocalBinder) service;
            mService = binder.getService();
            
            mService.ping();
            // Keeps onStart from binding a second time and tells onDestroy that an unbind is
            // needed.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Returns the VideoService instance obtained when the service was bound.
     */
    public static VideoService getService()  {
    	return mService;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_launcher);
		
		if (testService) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		}
		
		// start the VideoService service
        startService(new Intent(this, VideoService.class));

		buildData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, ": onStart called");
		
	    // Bind to LocalService if not already bounded
        if (!mBound && testService)
            bindService(new Intent(this, VideoService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, ": onDestroy called");
		
        // Unbind from service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_phone_launcher, menu);
		return true;
	}
	
	public void buildData() {
		Log.d(TAG, ": try open another app with intent");
	    Intent queryIntent = new Intent();
	    queryIntent.setAction(Intent.ACTION_MAIN);
	    queryIntent.addCategory("com.zendelix.intent.category.VIDEOPHONESYSTEM");
	    PackageManager pm = getPackageManager();
	    
	    // get a list of activities matching the action and category
	    final List<ResolveInfo> apps = pm.queryIntentActivities(queryIntent, PackageManager.GET_SIGNATURES);
	    
	    // When nothing matches, the grid gets neither an adapter nor a click listener, so no item
	    // can be tapped.
	    if (apps.isEmpty()) {
	    	Log.d(TAG, ": Found 0 apps for intent");
		    return;
	    }

	    Log.d(TAG, ": Found " + apps.size() + " apps for intent");
    	GridView gridView = (GridView) findViewById(R.id.iconsbox);
		// prepare an array with apps (they will be shown on the launcher) 
	    InfoObject[] apps_arr = new InfoObject[apps.size()];
	    
	    for (int i=0; i<apps.size(); i++) {
	    	ResolveInfo info = apps.get(i);
	    	String pkgName = info.activityInfo.packageName;
	    	String className = info.activityInfo.name;
	    	String label = info.loadLabel(pm).toString();
	    	Drawable icon = info.loadIcon(pm);
	    	apps_arr[i] = new InfoObject(label, icon, pkgName, className);
		    Log.d(TAG, ": Activity [" + label + "] match");
	    }
		gridView.setOnItemClickListener(this);
	    // The array keeps the order of the query result, so grid positions index straight into it.
	    ListAdapter adapter = new InfoObjectAdapter(this, -1, apps_arr);
	    gridView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		Log.d(TAG, "You selected position " + position + " in the list");
		// The adapter is the InfoObjectAdapter set in buildData, so each position maps back to the
		// InfoObject built for that activity.
		InfoObjectAdapter adapter = (InfoObjectAdapter) list.getAdapter();
		InfoObject obj = adapter.getItem(position);
		
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.setClassName(obj.pkgName, obj.className);
        // NEW_TASK together with CLEAR_TASK starts the chosen app in its own task and clears any
        // activities already in that task.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(appIntent);
	}

}
