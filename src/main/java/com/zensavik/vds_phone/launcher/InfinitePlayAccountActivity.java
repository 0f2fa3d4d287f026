/*
 * Lets the user compose a ten-digit object ID from four number pickers, asks a service to check
 * it, and creates an account of InfinitePlayAuthenticator.ACCOUNT_TYPE once the check succeeds.
 * Each picker change updates one of four int fields through onValueChange. The save menu item
 * formats those fields into mCurrentId, sends a check command with startService and shows a
 * progress dialog. The reply arrives as a broadcast to CommandReceiver, which is registered only
 * between onStart and onStop, so a reply that comes while the activity is stopped is not handled
 * here. The receiver dismisses the dialog and then either shows an alert or calls doneWork, which
 * adds the account and reports back to the account manager.
 */
package com.zensavik.vds_phone.launcher;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.NumberPicker;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zensavik.vds_phone.MainActivity;
import com.zensavik.vds_phone.R;

public class InfinitePlayAccountActivity extends AccountAuthenticatorActivity implements
		android.widget.NumberPicker.OnValueChangeListener {

	private static final String TAG = "InfPlayAccountActivity";

	private CommandReceiver mReceiver;
	private IntentFilter mFilter;
	private ProgressDialog mDialog;

	private NumberPicker mPickBuild;
	private NumberPicker mPickFloor;
	private NumberPicker mPickApartment;
	private NumberPicker mPickInternal;
	/**
	 * Starts at 1 to match the build picker's minimum, so the ID is correct even if that picker is
	 * never touched; the other three fields start at 0.
	 */
	private int mBuild = 1;
	private int mFloor;
	private int mApart;
	private int mRoom;
	private String mCurrentId;

	public InfinitePlayAccountActivity() {
		Log.d(TAG, "New InfinitePlayAccountActivity created.");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mReceiver = new CommandReceiver();
		// Only broadcasts with this action reach CommandReceiver, and the registration in onStart
		// also requires senders to hold MainActivity.PERMISSION_BROADCAST.
		mFilter = new IntentFilter("com.zensavik.intent.action.COMMAND");

		setContentView(R.layout.fragment_controller_id);
		mPickBuild = (NumberPicker) findViewById(R.id.pick_build);
		mPickBuild.setMinValue(1);
		mPickBuild.setMaxValue(99);
		mPickBuild.setFormatter(new TwoDigitFormatter());
		mPickBuild.setOnValueChangedListener(this);

		mPickFloor = (NumberPicker) findViewById(R.id.pick_floor);
		// No minimum is set, so this range starts at the picker's default lower bound of 0, which
		// matches the field's initial value.
		mPickFloor.setMaxValue(999);
		mPickFloor.setFormatter(new ThreeDigitFormatter());
		mPickFloor.setOnValueChangedListener(this);

		mPickApartment = (NumberPicker) findViewById(R.id.pick_apart);
		mPickApartment.setMaxValue(999);
		mPickApartment.setFormatter(new ThreeDigitFormatter());
		mPickApartment.setOnValueChangedListener(this);

		mPickInternal = (NumberPicker) findViewById(R.id.pick_room);
		mPickInternal.setMaxValue(99);
		mPickInternal.setFormatter(new TwoDigitFormatter());
		mPickInternal.setOnValueChangedListener(this);
	}

	@Override
	protected void onStart() {
		registerReceiver(mReceiver, mFilter, MainActivity.PERMISSION_BROADCAST, null);
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.account_id, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.item_save) {

			// Widths of 2, 3, 3 and 2 give a fixed ten-digit ID; for example build 3, floor 12,
			// apartment 5 and room 1 give 0301200501. The ID is kept in a field because doneWork
			// reads it later, after the check reply arrives.
			mCurrentId = String.format("%02d%03d%03d%02d", mBuild, mFloor,
					mApart, mRoom);
			Log.d("", "SAVE OBJECT_ID= " + mCurrentId);
			Intent i = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_CHECK_OBJECTID);
			i.putExtra("value", mCurrentId);
			startService(i);
			// Not cancelable, so the dialog stays up until CommandReceiver dismisses it when the
			// reply comes in.
			mDialog = ProgressDialog.show(this, null, "Checking ID validity", true, false);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// One listener serves all four pickers, so the view ID decides which field receives the
		// new value.
		switch (picker.getId()) {
		case R.id.pick_build:
			mBuild = newVal;
			break;
		case R.id.pick_floor:
			mFloor = newVal;
			break;
		case R.id.pick_apart:
			mApart = newVal;
			break;
		case R.id.pick_room:
			mRoom = newVal;
			break;
		}
	}

	public void doneWork() {
		// The ID serves as both the account name and its password.
		final Account account = new Account(mCurrentId,
				InfinitePlayAuthenticator.ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(this);
		boolean result = am.addAccountExplicitly(account, mCurrentId, null);
		Bundle bundle = new Bundle();
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, result);
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, mCurrentId);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
				InfinitePlayAuthenticator.ACCOUNT_TYPE);
		// AccountAuthenticatorActivity delivers this bundle to the caller's response when finish
		// runs, so it has to be set before finish is called.
		setAccountAuthenticatorResult(bundle);
		setResult(RESULT_OK);
		finish();
	}

	public class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive");

			if (intent == null) {
				return;
			}

			// A missing command extra reads as 0 and is ignored; a missing result extra also reads
			// as 0 and is treated as an ID already in use.
			int command = intent.getIntExtra("command", 0);
			if (command == CommonDefs.CMD_VDS_CHECK_OBJECTID) {
				// remove the dialog
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}

				// handle the result
				int result = intent.getIntExtra("result", 0);
				// Results 0 and 2 reject the ID with an alert and leave the activity open for
				// another try; any other value is accepted and creates the account.
				if (result == 0) {
					// not valid because already in use
					onIDAlreadyInUse();
				} else if (result == 2) {
					// not valid because the master is missing
					onIDMissingMaster();
				} else {
					doneWork();
				}
			}
		}
	}
	
	private void onIDAlreadyInUse() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle(R.string.tit_alreadyused)
			.setMessage(R.string.msg_alreadyused)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		alert.create().show();
	}

	private void onIDMissingMaster() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle(R.string.tit_missingmaster)
			.setMessage(R.string.tit_missingmaster)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		alert.create().show();
	}
	
	/**
	 * Zero-pads to two digits, the same width that build and room take in the saved ID.
	 */
	class TwoDigitFormatter implements NumberPicker.Formatter {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	}
	
	class ThreeDigitFormatter implements NumberPicker.Formatter {
		@Override
		public String format(int value) {
			return String.format("%03d", value);
		}
	}
	
}
