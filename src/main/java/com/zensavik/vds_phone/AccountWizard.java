/*
 * Runs a two-page account setup: a warning page, then a page that collects an ID, after which an
 * Android account is added and the activity finishes with the outcome. nextClicked moves between
 * the pages. The Next button is switched on only by service-status broadcasts, which are received
 * while the activity is resumed and also supply the server name saved with the account.
 * onStepResult, the wizardCallback method, receives the page's check result. A need for remoting
 * triggers a VPN permission request, and a missing server lets the user enable remoting through
 * RemotingWizard; both outcomes return through onActivityResult under request codes 44 and 50.
 */
package com.zensavik.vds_phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zensavik.vds_phone.remoting.RemotingWizard;
import com.zensavik.vds_phone.services.OpenVPNService;
import com.zensavik.vds_phone.services.VideoService;

/**
 * mStep and mCurrentPage must change together, because nextClicked and onStepResult branch on
 * mStep and cast mCurrentPage according to it.
 */
public class AccountWizard extends Activity
						   implements WizardFragment.wizardCallback {
	
	/**
	 * INSERT_MASTER is the last step, so Next there triggers a check of the page instead of
	 * another page change.
	 */
	private enum STEP {
		WARNING, INSERT_MASTER
	};
	public static interface WizardFragmentInterface {
		// integrates Fragment functionalities
		
		// check step result and update Wizard
		public boolean checkStep();
	}
	private static final String TAG = "AccountWizard";
	
	private ViewGroup pageBox; 
	protected Button btn_next;
	
	// dialogs
	private ProgressDialog mProgress;
	private ProgressDialog mWait;
	
	// status listener
	private ServiceStatusListener mListener=null;
	/**
	 * Only this action is received; on TIRAMISU and later the receiver is registered as not
	 * exported, so broadcasts from other apps do not reach it.
	 */
	private IntentFilter mFilter = new IntentFilter("com.zensavik.intent.ACTION_SERVICESTATUS");
	/**
	 * Set from the launching intent in onStart and overwritten by DISCOVERED or CONNECTED
	 * broadcasts; it may be null when stored in the account's user data.
	 */
	public String mServerName=null;	// obtained by ServiceStatusListener
	
	// current fragment
	private WizardFragment mCurrentPage;
	
	// wizard reference
	private STEP mStep = STEP.WARNING;
	
	/**
	 * Starts on the warning page, added under the tag "current" that nextClicked later replaces.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		
		// ui elements
		pageBox   = (ViewGroup) findViewById(R.id.page_box);
		btn_next  = (Button) findViewById(R.id.btn_next);
		
		// initialize step
		mCurrentPage = new WizardFragmentWarning();

		getFragmentManager().beginTransaction()
							.add(R.id.page_box, mCurrentPage, "current")
							.commit();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Read again each time the activity starts, so a name learned from an earlier broadcast is
		// replaced by the intent's extra, or by null if there is none.
		mServerName = (getIntent()!=null)?getIntent().getStringExtra("server"):null;
		Log.d(TAG, "mServerName from intent = "+mServerName);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Registering ServiceStatusListener");

		// to acquire service status about registration
		if(mListener==null) {
			mListener = new ServiceStatusListener();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(mListener, mFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mListener, mFilter);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "Unregistering ServiceStatusListener");
		unregisterReceiver(mListener);
		mListener=null;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// Settings is hidden and disabled while the wizard runs; only the exit item is handled.
		MenuItem mItem = menu.findItem(R.id.menu_settings);
		if(mItem!=null) { mItem.setEnabled(false); mItem.setVisible(false); }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.menu_exit) {
			// RESULT_CANCELED tells the caller that no account was created.
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}

	/**
	 * On WARNING it swaps in the master page and disables Next until a DISCOVERED or CONNECTED
	 * broadcast re-enables it; on INSERT_MASTER it disables Next against repeat presses and asks
	 * the page to check its input, with the answer arriving in onStepResult.
	 */
	public void nextClicked(View v) {
		Log.d(TAG, "Next step requested");
		switch(mStep) {
			case WARNING:
				enableNext(false);
				WizardFragmentMaster mMaster = new WizardFragmentMaster();
				getFragmentManager().beginTransaction()
									.replace(R.id.page_box, mMaster, "current")
									.commit();
				// mCurrentPage must point at the master page before mStep becomes INSERT_MASTER,
				// since onStepResult casts it to WizardFragmentMaster in that step.
				mCurrentPage = mMaster;
				mStep = STEP.INSERT_MASTER;
				break;
				
			case INSERT_MASTER:
				enableNext(false);
				mCurrentPage.checkResult();
				break;
		}
	}
	
	public void enableNext(boolean enable) {
		btn_next.setEnabled(enable);
	}



	/**
	 * Calling it twice with the same value has no extra effect: showing keeps at most one dialog,
	 * and hiding with none open does nothing. The dialog is indeterminate and cannot be cancelled.
	 */
	public void showProgress(boolean show) {
		if(!show && mProgress!=null) {
			mProgress.dismiss();
			mProgress=null;
		}
		
		if(show && mProgress==null) {
			mProgress = ProgressDialog.show(this, null, null, true, false);
		}
	}

	// called when registration succeed. Create new account in Settings
	@Override
	public void onStepResult(WizardFragment page, boolean result) {
		// dismiss progress indicator
		if(mProgress!=null) mProgress.dismiss();
		
		switch(mStep) {
			case WARNING:
				
				break;
				
			case INSERT_MASTER:
				Log.d("STEP RESULT", "yuHUUUUUUUUUUUUUU!");
				// the result means: Checking done. Username/Password found.
				if(result) {
					// myID becomes the account name under type com.zensavik.infiniteplay; a false
					// result leaves the wizard open on the same page.
					String myID = ((WizardFragmentMaster) mCurrentPage).myID;

					// get AccountManager service
					AccountManager am = AccountManager.get(AccountWizard.this);
					// create new account without password
					Account nAccount = new Account(myID,
												   "com.zensavik.infiniteplay");

					Bundle mBund = new Bundle();
					mBund.putString("server", mServerName);
					Log.d(TAG, "Creating new account with server = "+mServerName);
					// result is reused to hold whether AccountManager added the account, which is
					// false, for example, if the account already exists. That flag goes back as
					// the "result" extra, while the activity still returns RESULT_OK.
					result = am.addAccountExplicitly(nAccount, null, mBund);
					Intent mResult = new Intent();
					mResult.putExtra("result", result);
					setResult(RESULT_OK, mResult);
					
					finish();
				}

				break;
		} // end switch
	}
	
	class ServiceStatusListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "ServiceStatusListener::onReceive ---");
			try {
				// obtain service status
				int status = intent.getIntExtra("status", 0);
				Log.d(TAG, "intent status: "+status);
				
				// update the Registration status
				switch(status) {				
					// Either status means the server was reached, so its name is kept for the
					// account and Next is enabled.
					case VideoService.VD_STATUS_DISCOVERED:
					case VideoService.VD_STATUS_CONNECTED:
						mServerName = intent.getStringExtra("server");
						enableNext(true);
						break;
					
					case VideoService.VD_STATUS_NEEDREMOTING:
						// if VPN not allowed 
						Intent vpnIntent = VpnService.prepare(getApplicationContext());
		                if (vpnIntent != null) {
		                    Log.d(TAG, "Asking permission to use vpn ...");
		                	startActivityForResult(vpnIntent, 44);
		                } else
		                	onActivityResult(44, RESULT_OK, null);
		                
						break;
							
					// Only an error whose message contains "Server not found" offers remoting;
					// other errors just disable Next.
					case VideoService.VD_STATUS_ERROR:						
						enableNext(false);
						String msg = intent.getStringExtra("message");
						// if server not found show Alert 
						if(msg!=null && msg.contains("Server not found")) {
							askForEnablingRemoting();
						}
						break;
				
					default:
						enableNext(false);
						break;
				}						
				
			} catch(Exception e) {
				Log.d(TAG, "Exception in ServiceStatusListener::onReceive");
			}
		}
		
	}
	
	/**
	 * Accepting writes pref_remoting_enable=true with commit before RemotingWizard is launched
	 * under request 50; cancelling ends the whole wizard as RESULT_CANCELED.
	 */
	private void askForEnablingRemoting() {
		// if server not found show Alert Window, asking to enable remoting
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(AccountWizard.this);
		mBuilder.setTitle("Attivare connessione remota?")
				.setMessage(R.string.wiz_ask_remoting)
				.setPositiveButton("Attiva", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set enabled remoting
						getApplicationContext()
							.getSharedPreferences("sip_preferences", VideoService.MODE_MULTI_PROCESS)
							.edit()
							.putBoolean("pref_remoting_enable", true)
							.commit();
						
						dialog.dismiss();
						// remoting configuration wizard
						Intent mIntent = new Intent(AccountWizard.this, RemotingWizard.class); 
						startActivityForResult(mIntent, 50);
					}
				})
		
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// exit Account wizard
						setResult(RESULT_CANCELED);
						finish();
					}
				})
		.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 50 is RemotingWizard. Success restarts VideoService with the restart action and
		// keeps this wizard open; failure cancels the wizard.
		if(requestCode==50) {
			// VDS configuration wizard end with STATUS
			if(resultCode==RESULT_OK) {
				// restart services
				Log.d(TAG, "Remoting configured just now, restart app?");
				startService(new Intent("com.zensavik.intent.ACTION_SERVICERESTART")
								.setClass(getApplicationContext(), VideoService.class));
				
			} else {
				// vds configuration return with errors
				Log.d(TAG, "Remoting wizard ended with problems");
				setResult(RESULT_CANCELED);
				finish();
			}
		
		} else if(requestCode == 44) {
			// Request 44 is VPN consent. Refusal turns remoting off, warns the user and restarts
			// VideoService when OK is tapped; consent starts OpenVPNService with the vpn_conf
			// action.
			if(resultCode!=RESULT_OK) {
				// disable remoting
				getApplicationContext()
					.getSharedPreferences("sip_preferences", VideoService.MODE_MULTI_PROCESS)
					.edit()
					.putBoolean("pref_remoting_enable", false)
					.apply();
				
				// show an alert dialog
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
				mBuilder.setTitle("Warning!")
						.setMessage(R.string.rw_vpn_permission)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Restart Service
								startService(new Intent("com.zensavik.intent.ACTION_SERVICERESTART")
									.setClass(getApplicationContext(), VideoService.class));
							}
						})
					.create()
					.show();

			} else {
				// start OpenVPN Service to establish VPN connection
				Intent vpnConfig = new Intent("infiniteplay.intent.action.vpn_conf");
				vpnConfig.setClassName(	getApplicationContext(),
										OpenVPNService.class.getCanonicalName());
				
				startService(vpnConfig);
			}
		}
	}
	
}
