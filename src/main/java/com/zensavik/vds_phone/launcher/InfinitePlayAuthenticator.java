/*
 * Implements an account authenticator for the app's own account type and allows at most one such
 * account on the device. addAccount either refuses with an error bundle or gives the account
 * manager an intent for InfinitePlayAccountActivity. That activity collects and checks the ID,
 * then reports through the response passed in the intent. Removal first sends the removed ID to a
 * service and then defers to the base class; every other operation throws
 * UnsupportedOperationException.
 */
package com.zensavik.vds_phone.launcher;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zendelix.apps.vds_common_library.CommonDefs;

public class InfinitePlayAuthenticator extends AbstractAccountAuthenticator {
	
	private static final String TAG = "InfPlayAuthenticator";

	/**
	 * Shared with InfinitePlayAccountActivity, which creates accounts of this type; it is also
	 * used here to count the existing ones.
	 */
	public static final String ACCOUNT_TYPE = "com.zensavik.infiniteplay";
	
	private Context mCtx;
	
	public InfinitePlayAuthenticator(Context context) {
		super(context);
		mCtx = context;
		Log.d(TAG, "New InfinitePlayAuthenticator");
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, 
			String authTokenType, String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		Log.d(TAG, "addAccount called");
		// only one account allowed per application!
		AccountManager am = AccountManager.get(mCtx);
		Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
		// Any existing account of this type blocks a second one, and the caller receives the error
		// code and message in place of an intent.
		if (accounts.length > 0) {
			Log.d(TAG, "Adding another account is not permitted, returnig bundle with error.");
			Bundle _bundle = new Bundle();
			_bundle.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			_bundle.putString(AccountManager.KEY_ERROR_MESSAGE, "No more than one InfinitePlay account permitted!");
			return _bundle;
		}
		Intent i = new Intent(mCtx, InfinitePlayAccountActivity.class);
		// Carrying the response lets the activity return its result bundle to the original
		// addAccount caller.
		i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle b = new Bundle();
		b.putParcelable(AccountManager.KEY_INTENT, i);
		return b;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		Log.d(TAG, "confirmCredentials called");
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		Log.d(TAG, "editProperties called");
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		Log.d(TAG, "getAuthTokenLabel called");
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		Log.d(TAG, "getAuthToken called");
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		Log.d(TAG, "hasFeatures called");
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		Log.d(TAG, "updateCredentials called");
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
		Log.d(TAG, "Consider " + account.name + " being removed, I tell this to the server!");
		// The account name is the object ID. It is sent as a CMD_VDS_ACCOUNT_REMOVED command
		// before the base class's removal decision is returned, so the service is told whichever
		// way that decision goes.
		Intent i = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_ACCOUNT_REMOVED);
		i.putExtra("object_id", account.name);
		mCtx.startService(i);
		return super.getAccountRemovalAllowed(response, account);
	}

}
