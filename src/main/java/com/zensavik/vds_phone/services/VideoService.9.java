package com.zensavik.vds_phone.services;

import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zensavik.utils.DownloadAsyncTask;
import java.util.TimerTask;

public class VideoService extends Service implements OnAccountsUpdateListener, 
									DownloadAsyncTask.IDownloadResultCallback 
{
	/**
	 * Initializes the VideoService
	 *
	 */
	class ServiceInitializer implements Runnable
	{
		/**
		 * actual runner
		 */
		public void run()
		{
		}
	}
		
	/**
	 * Local Binder used to access VideoService object
	 *
	 */
	public class LocalBinder extends Binder 
	{
		public VideoService getService() 
		{
	    	// Returns the outer service instance, so bound clients in the same process call it
	    	// directly.
	    	return VideoService.this;
	    }
	}

	/**
	 * Timer task that checks the connection validity and, if valid,
	 * sends a keep-alive to the SIP service
	 *
	 */
	private class CheckSOAPConnectionTask extends TimerTask
	{
		/**
		 * Timer Run method
		 */
		public void run()
		{
			Intent i = null;

			// Nothing is sent when the connection is invalid, so the SIP service only hears from
			// this task while the connection holds.
			if (checkConnectionValidity())
			{
				i = CommonDefs.getSipServiceIntent(0);
				i.setAction("com.infiniteplay.android.action.KEEP_ALIVE_FROM_VIDEOSERVICE");
				// The keep-alive is started through getInstance() rather than this task, since a
				// TimerTask is not a Context; startService delivers the intent to the SIP
				// service's onStartCommand.
				getInstance().startService(i);
			}
		}
	}
	
	/**
	 * Service preferences
	 *
	 */
	public class Preferences
	{
		public final static String PREFS_NAME  = "VideoService";
		public final static String AUTO_START  = "AutoStart";
	}
}
