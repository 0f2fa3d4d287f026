/*
 * A preference screen that edits values kept in the "sip_preferences" file and turns some of them
 * into service commands. The friendly name and the avatar take two steps: the new value is sent as
 * a command and kept in mCurrentOperation, and it is written to preferences only when a
 * NOTIFYSTATUS broadcast with result 0 arrives. The broadcast receiver and the preference listener
 * are registered in onResume and removed in onPause; onResume also asks the service for the
 * current friendly name, and the answer comes back as a COMMAND broadcast. Picking an avatar goes
 * from a gallery-or-camera chooser to onActivityResult, which finds a file path and has
 * AvatarImageManager scale it into a fixed output file before the update command is sent.
 */
package com.zensavik.vds_phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.ImageManager;
import com.zensavik.vds_phone.remoting.RemotingWizard;
import com.zensavik.vds_phone.services.VideoService;
import com.zensavik.vds_phone.widgets.PresenceWidget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "SettingsFragment";
	private static final int PICK_IMAGE = 1;
	/**
	 * Request code that onActivityResult matches to pick out the avatar chooser's result.
	 */
	private static final int PICK_AVATAR = 2;

	MyPreference friendlyPref;
	MyPreference avatarPref;
	static RingtonePreference ringtonePref;

	private IntentFilter mFilter = null;
	private BroadcastReceiver mReceiver = null;
	private SharedPreferences mPrefs;
	private String mMessageFile = "";
	private boolean mAllowMessage = false;
	/**
	 * Set to true just before the avatar chooser starts and cleared in onActivityResult; while it
	 * is true, onStop returns early.
	 */
	private boolean mDontExit = false;
	/**
	 * The request last sent to the service and awaiting its status broadcast. Each new request
	 * replaces it, so a status reply is applied to whichever request was sent last.
	 */
	private Operation mCurrentOperation = null;
	/**
	 * Set in onAttach from the host activity; used as the context for dialogs, toasts, receiver
	 * registration and the content resolver.
	 */
	private static SipSettings mOwner = null;
	/**
	 * Path of the file handed to the camera apps. It is saved under "currentPhoto" and restored in
	 * onCreate, so a camera result can still be matched to its file after the fragment is
	 * recreated.
	 */
	private String mCurrentPhotoPath;

	/**
	 * Pairs a request id with its value, so the status receiver knows which preference to write on
	 * success.
	 */
	class Operation {
		/**
		 * The receiver acts only on OID_SET_FRIENDLY_NAME and OID_SET_AVATAR; any other id is
		 * logged as unhandled.
		 */
		public static final int OID_SET_FRIENDLY_NAME = 100;
		public static final int OID_SET_AVATAR = 200;
		public static final int OID_SET_WALLPAPER = 300;
		public static final int OID_SET_RINGTONE = 400;

		int id;
		/**
		 * A String in every use here: the typed friendly name or the absolute path of the avatar
		 * file.
		 */
		Object data;
	}

	/**
	 * Shows a dialog with one text field, prefilled with sval. On the positive button the text
	 * goes into operation.data and, for the friendly-name id, a "set" command goes to the service.
	 * Preferences are not touched here; the receiver stores the value only after a successful
	 * status arrives. Cancel only logs.
	 */
	private void collectStringValue(String title, String sval, final Operation operation) {
		AlertDialog.Builder alert = new AlertDialog.Builder(mOwner);

		alert.setTitle(title);

		// Set an EditText view to get user input
		final EditText input = new EditText(mOwner);
		// A null sval leaves the field empty.
		if (sval != null) {
			input.setText(sval);
		}
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.set_positive_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// The caller passes mCurrentOperation itself, so this write is what the receiver
				// later stores, rather than the old name used to prefill the field.
				operation.data = value;
				switch(operation.id) {
				case Operation.OID_SET_FRIENDLY_NAME:
					// 18: friendly name update command
					Intent intent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FRIENDLYNAME);
					// "set" carries a new name; onResume sends "get" to ask for the current one.
					intent.putExtra("mode", "set");
					intent.putExtra("value", value);
					getActivity().startService(intent);
					break;
				default:
					Log.e(TAG, "collectStringValue() unknown operation id: "+operation.id);
					break;
				}
			}
		});

		alert.setNegativeButton(getString(R.string.set_negative_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Log.i(TAG, "collectStringValue() operation canceled");
			}
		});

		alert.show();
	}

	@Override
	public void onCreate(Bundle icicle) {
		// Restores the camera file path when the fragment is recreated; icicle is null on first
		// creation.
		super.onCreate(icicle);
		if (icicle != null)
			mCurrentPhotoPath = icicle.getString("currentPhoto", null);


		PreferenceManager prefMgr = getPreferenceManager();
		// The file is named before the XML is inflated, so every inflated preference reads and
		// writes "sip_preferences".
		prefMgr.setSharedPreferencesName("sip_preferences");
		mPrefs = prefMgr.getSharedPreferences();
		addPreferencesFromResource(R.xml.preferences);

		// The XML entry must be a MyPreference, or this cast throws ClassCastException.
		friendlyPref = (MyPreference) prefMgr.findPreference("pref_friendly");

		friendlyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mCurrentOperation = new Operation();
				mCurrentOperation.id = Operation.OID_SET_FRIENDLY_NAME;
				// Seeds the request with the stored name, or "" if none, and this value prefills
				// the dialog.
				mCurrentOperation.data = preference.getSharedPreferences().getString("pref_friendly", "");

				collectStringValue(getResources().getString(R.string.pref_friendly_name), (String) mCurrentOperation.data, mCurrentOperation);
				return true;
			}
		});

		avatarPref = (MyPreference) prefMgr.findPreference("pref_avatar");


		avatarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Keeps onStop from going past its early return while the chooser is in front.
				mDontExit = true;

				PermissionManager.checkRequiredPermissions(mOwner, PermissionManager.STORAGE_PERMISSIONS, 333 );

				final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.setType("image/*");

				List<Intent> cameraIntents = new ArrayList<Intent>();
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Activity currentActivity = getActivity();
				final PackageManager packageManager = currentActivity.getPackageManager();
				// Each activity that answers the capture intent gets its own explicit copy below,
				// so each shows as a separate entry in the chooser.
				List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

				File file = null;
				try {
					file = createImageFile();
				} catch (IOException ex) {
					// Error occurred while creating the File
					Log.d(TAG, "Error creating file for photo");
				}
				// If the file could not be created, no camera entries are added and the chooser
				// offers only gallery sources.
				if (file != null) {
					for (ResolveInfo res : listCam) {
						final String packageName = res.activityInfo.packageName;
						Intent intent = new Intent(captureIntent);
						intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
						intent.setPackage(packageName);
						// With EXTRA_OUTPUT the camera writes the picture into the file. The
						// result may then carry no data URI, which onActivityResult treats as a
						// camera result and answers with mCurrentPhotoPath.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
						cameraIntents.add(intent);
					}
				}

				// Choosing one source for the avatar image
				final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
				// EXTRA_INITIAL_INTENTS lists the camera entries next to the targets that resolve
				// the gallery intent.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

				startActivityForResult(chooserIntent, PICK_AVATAR);

				// Returning true marks the click as handled.
				return true;
			}
		});

		ringtonePref = (RingtonePreference) prefMgr.findPreference("pref_incoming_ringtone");
		// If already present so we show the Ringtone selected name
		String ringtone = ringtonePref.getSharedPreferences().getString("pref_incoming_ringtone", "Unset");
		Log.d(TAG, "RINGTONE value from prefs: " + ringtone);
		if (ringtone.isEmpty()) {
			ringtonePref.setSummary("");
		} else {
			Uri ringtoneUri = Uri.parse(ringtone);
			String ringtoneName = RingtoneManager.getRingtone(getActivity(), ringtoneUri).getTitle(getActivity());
			ringtonePref.setSummary(ringtoneName);
		}

		ringtonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.d(TAG, "Changed Ringtone: " + newValue);
				// Null or empty means no ringtone was chosen. Otherwise the URI is looked up for a
				// display title, and returning true lets the preference store the new value.
				if (newValue == null || newValue.toString().isEmpty()) {
					Log.d(TAG,"Trying to change manually value of new ringtone to [" + newValue + "]");
					// No Ringtone selected, clear the summary
					ringtonePref.setSummary("");
				} else {
					Uri ringtoneUri = Uri.parse(newValue.toString());
					String ringtoneName = RingtoneManager.getRingtone(getActivity(), ringtoneUri).getTitle(getActivity());
					ringtonePref.setSummary(ringtoneName);
				}
				return true;
			}
		});

		prefMgr.findPreference("pref_remoting_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Turns remoting off and clears its server, cn and configured state; the listener
				// sees a pref_remoting_enable change only if it was true before.
				mPrefs.edit()
						.putBoolean("pref_remoting_enable", false)
						.putString("pref_remoting_lserver", "")
						.putString("pref_remoting_cn", "")
						.putBoolean("pref_remoting_configured", false)
						.apply();
				// Returning false leaves the click to the preference's default handling.
				return false;
			}
		});

		// onResume registers this filter with MainActivity.PERMISSION_BROADCAST, so only senders
		// that hold that permission reach the receiver.
		mFilter = new IntentFilter("com.zensavik.intent.action.NOTIFYSTATUS");
		mFilter.addAction("com.zensavik.intent.action.COMMAND");

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String act = intent.getAction();

				Log.i(TAG, "[BroadcastReceiver] Got action: '" + act + "'");
				if (act.equals("com.zensavik.intent.action.NOTIFYSTATUS")) {
					Log.i(TAG, "/BroadcastReceiver/onReceive() received ACTION_VDS_NOTIFYSTATUS");
					// A missing "result" extra defaults to 0 and counts as success.
					int result = intent.getIntExtra("result", 0);
					String message = intent.getStringExtra("message");

					if (result == 0) {
						Toast.makeText(mOwner, message, Toast.LENGTH_SHORT).show();
						if (mCurrentOperation != null) {
							switch (mCurrentOperation.id) {
								case Operation.OID_SET_FRIENDLY_NAME:
									// Commits the name only now, then shows the stored value as
									// the summary.
									mPrefs.edit().putString("pref_friendly", (String) mCurrentOperation.data).apply();
									friendlyPref.setSummary(mPrefs.getString("pref_friendly", ""));
									Log.i(TAG, "BroadcastReceiver/onReceive() friendly name changed to '" + mCurrentOperation.data + "'");
									break;
								case Operation.OID_SET_AVATAR:
									// Stores only the file name: an absolute path such as
									// ".../Pictures/<folder>/avatar.png" parses to the last
									// segment "avatar.png".
									String avatarUri = Uri.parse((String) mCurrentOperation.data).getLastPathSegment();
									mPrefs.edit().putString("pref_avatar", avatarUri).apply();
									Log.i(TAG, "BroadcastReceiver/onReceive() avatar changed to '" + avatarUri + "'");
									break;
								default:
									Log.e(TAG, "BroadcastReceiver/onReceive() unhandled operation: " + mCurrentOperation.id);
									break;
							}
						}
					} else {
						// A non-zero result shows the message in a dialog and stores nothing, so
						// the preference keeps its previous value.
						AlertDialog.Builder builder = new AlertDialog.Builder(mOwner);
						builder.setTitle("Operation failed!")
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder.create().show();
					}
				} else if (act.equals("com.zensavik.intent.action.COMMAND")) {
					// A missing "command" extra gives -1, which matches no command.
					int command = intent.getIntExtra("command", -1);
					// 18: friendly name update command
					if (command == CommonDefs.CMD_VDS_FRIENDLYNAME) {
						String retrieved_friendly = intent.getStringExtra("value");
						Log.d(TAG, "Received friendly = " + retrieved_friendly);
						if (retrieved_friendly != null) {
							// The summary always shows the service's value; the stored copy is
							// rewritten only if it is missing or different, which avoids a
							// needless change notification.
							friendlyPref.setSummary(retrieved_friendly);
							if (!mPrefs.contains("pref_friendly") || !mPrefs.getString("pref_friendly", "").contentEquals(retrieved_friendly))
								mPrefs.edit().putString("pref_friendly", retrieved_friendly).apply();
						}
					}
				}
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "^^^^^^^^^^^^^^ onConfigurationChanged CALLED");
	}

	@Override
	public void onAttach(Activity activity) {

		Log.d(TAG, "^^^^^^^^^^^^^^ ATTACH CALLED");

		super.onAttach(activity);
		// The host activity must be a SipSettings, or this cast throws ClassCastException.
		mOwner = (SipSettings) activity;
	}

	@Override
	public void onDetach() {
		Log.d(TAG, "^^^^^^^^^^^^^^ DETACH CALLED");
		Log.d(TAG, "mCurrentPhotoPath = " + mCurrentPhotoPath);
		super.onDetach();
	}

	/**
	 * Creates a new empty file in the public Pictures folder, named "AVATAR", then a unique part,
	 * then ".jpg", and records its path in mCurrentPhotoPath. An IOException reaches the caller,
	 * which then leaves out the camera entries.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = "AVATAR";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		Log.d(TAG, "mCurrentPhotoPath = " + mCurrentPhotoPath);
		return image;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mDontExit = false;
		Log.d(TAG, "^^^^^^^^^^^^^^ onActivityResult: " + data);
		switch(requestCode) {
			case PICK_AVATAR:
				if (resultCode == Activity.RESULT_OK) {
					// Defaults to camera: a result with no data URI is taken as a camera result.
					// One with a URI and a null action is gallery, and one with an action counts
					// as camera only if that action is ACTION_IMAGE_CAPTURE.
					boolean isCamera = true;
					String tmpAvatarFile = null;
					if (data != null && data.getData() != null) {
						String action = data.getAction();
						if (action == null) {
							Log.d(TAG, "data action is null");
							isCamera = false;
						} else {
							Log.d(TAG, "data is null");
							isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
						}
					} else {
						Log.d(TAG, "data is null");
					}

					Log.d(TAG, "isCamera = " + isCamera);

					if (isCamera) {
						tmpAvatarFile = mCurrentPhotoPath;
					} else {
						//use content resolver to open new inputstream
						Uri uri = data.getData();
						// The DATA column holds a file-system path for media rows.
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						Cursor cursor = mOwner.getContentResolver().query(uri, filePathColumn, null, null, null);
						// A provider without the file path (no cursor, no row or no data column) leaves
						// tmpAvatarFile null, and the picture is read from its stream below.
						if (cursor != null) {
							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							if (cursor.moveToFirst() && columnIndex >= 0)
								tmpAvatarFile = cursor.getString(columnIndex);
							cursor.close();
						}
						// Fallback for sources with no path: decodes the stream and rewrites it as
						// a PNG in the default temporary directory.
						if (tmpAvatarFile == null) {
							try {

								//use bitmap to compress image
								Bitmap bm = BitmapFactory.decodeStream(mOwner.getContentResolver().openInputStream(uri));
								File tempFile = File.createTempFile("tmpavatar", ".png");
								FileOutputStream os = new FileOutputStream(tempFile);
								// Only a successful compress sets the path; otherwise
								// tmpAvatarFile stays null and the null check below returns.
								if (bm.compress(Bitmap.CompressFormat.PNG, 100, os)) {
									tmpAvatarFile = tempFile.getAbsolutePath();
									os.flush();
									os.close();
								}

							} catch (FileNotFoundException e) {
								Log.d(TAG,"Content file not found: "+e.getMessage());
								e.printStackTrace();
								return;
							} catch (IOException e) {
								Log.d(TAG,"Cannot create temporary file for avatar: "+e.getMessage());
								e.printStackTrace();
								return;
							}
						}
					}

					Log.d(TAG, "RETRIEVED IMAGE URI: " + tmpAvatarFile);

					Log.d(TAG, "Retrived image path: " + tmpAvatarFile);
					// Reached when the compress failed, or when a camera result has no recorded
					// path.
					if (tmpAvatarFile == null) {
						Log.d(TAG, "!!! WARN !!! no image data received!");
						return;
					}

					Log.d(TAG, "AVATAR case");
					String absPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
					File imagesFolder = new File(absPath, "InfinitePlay");
					// mkdir returns false for a folder that already exists, so isDirectory accepts
					// it. A failure is only logged and the method carries on.
					boolean success = imagesFolder.mkdir() || imagesFolder.isDirectory();
					if (!success) {
						Log.d(TAG, "Cannot make directory for ouput file!");
					}
					// Every pick writes to the same "avatar.png", replacing the previous avatar.
					File ouputFile = new File(imagesFolder, "avatar.png");

					Log.d(TAG, "onActivityResult::ouputFile: '" + ouputFile + "'");

					AvatarImageManager imgMgr = new AvatarImageManager(ouputFile);
					// Passes the picked file and a 160 by 160 target to the ImageManager decode;
					// onDecodeEnd below is where a decoded bitmap is written out and sent on.
					imgMgr.decodeSampledBitmap(tmpAvatarFile, 160, 160);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");
		// The receiver is registered before the "get" request below, so the COMMAND broadcast with
		// the current friendly name can be received.
		mOwner.registerReceiver(mReceiver, mFilter, MainActivity.PERMISSION_BROADCAST, null);
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// 18: friendly name update command
		Intent pintent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_FRIENDLYNAME);
		pintent.putExtra("mode", "get");
		mOwner.startService(pintent);

		// Summaries come from stored values; the friendly name is replaced when the service's
		// reply arrives.
		setSummaries();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera file path across recreation; onCreate reads it back.
		outState.putString("currentPhoto", mCurrentPhotoPath);
	}

	public void onPause() {
		super.onPause();

		Log.d(TAG, "onPause");
		// Undoes both registrations from onResume, so status broadcasts sent while the fragment is
		// paused are not received.
		mOwner.unregisterReceiver(mReceiver);
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while an avatar pick is pending; otherwise it only logs.
		if (mDontExit)
			return;

		Log.d(TAG, "onStop called, force exiting from settings");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		Log.d(TAG, "onSharedPreferenceChanged(): preference changed: " + key);

		if (key.contentEquals("pref_unavailable_state")) {
			// The stored time is a millisecond offset, or -1 for "until changed". Turning the
			// switch off passes 0, which restores availability.
			if (sharedPreferences.getBoolean(key, false))
				updateAvailability(Long.parseLong(sharedPreferences.getString("pref_unavailable_time", "0")));
			else updateAvailability(0);
		} else if (key.contentEquals("pref_unavailable_time")) {
			String time = sharedPreferences.getString(key, "0");
			updateTimeSummary(key);

			// A new time takes effect at once only when unavailability is already on; otherwise it
			// is only stored.
			if (sharedPreferences.getBoolean("pref_unavailable_state", false))
				updateAvailability(Long.parseLong(time));
		} else if (key.contentEquals("pref_unavailable_message")) {
			updateAvailableMessage(key);
		} else if (key.contentEquals("pref_let_caller_leave_message")) {
			// nothing to do
		} else if (key.contentEquals("pref_history_time")) {
			updateIntervalSummary(key);
		} else if(key.contentEquals("pref_incoming_ringtone")){
			String ringtoneName = sharedPreferences.getString(key, null);
			Log.d(TAG,"onSharedPreferenceChanged(): pref_incoming_ringtone changed to [" + ringtoneName + "]");
		} else if(key.contentEquals("pref_friendly")){
			Log.d(TAG,"onSharedPreferenceChanged(): pref_friendly changed to '" + sharedPreferences.getString(key, "") + "'");
		} else if(key.contentEquals("pref_retry_connection")) {
			Log.d(TAG,"Changed key "+key+" with value "+sharedPreferences.getBoolean(key,false));
			// Turning retry off cancels the pending connection alarm; turning it on does nothing
			// here.
			if(!sharedPreferences.getBoolean(key,false))
				VideoService.cancelConnectionAlarm(getActivity().getApplicationContext());
		} else if(key.contentEquals("pref_retry_connection_delay")) {
			Log.d(TAG,"Changed key "+key+" with value "+sharedPreferences.getString(key,""));
			ListPreference lp = (ListPreference) findPreference(key);
			// Shows the label of the chosen entry rather than its stored value.
			lp.setSummary(lp.getEntry());
		} else if(key.contentEquals("pref_remoting_enable")){
			Log.d(TAG, "Enable remoting changed");
			boolean enabled = sharedPreferences.getBoolean(key,false);
			findPreference(key).getEditor().putBoolean(key, enabled).commit();
			if(enabled) {
				Log.d(TAG, "WOW! you'd like to enjoy the remoting!!!");
				String value = sharedPreferences.getString("pref_remoting_server","");
				// With no server URL set, a dialog is shown and the method returns before the
				// wizard; the enable flag stays true.
				if(value.isEmpty()) {
					// Check for URL insertion before anything else
					new AlertDialog.Builder(getActivity())
							.setTitle("Server required")
							.setMessage("You must edit the URL of the InfinitePlay public server!")
							.setPositiveButton("Ok", null)
							.create()
							.show();
					return;
				} else {
					// Here the AccountManager to retrieve the InfinitePlay account information
					if(sharedPreferences.getString("pref_remoting_lserver","").isEmpty()) {
						AccountManager am = AccountManager.get(getActivity());
						Account[] accounts = am.getAccountsByType("com.zensavik.infiniteplay");
						if(accounts.length > 0) {
							String httpserver = am.getUserData(accounts[0], "server");
							if(httpserver != null)
								sharedPreferences.edit().putString("pref_remoting_lserver",httpserver).commit();
						}
					}
				}
				// Without a stored cn, the remoting wizard is started; CLEAR_TOP with SINGLE_TOP
				// reuses an instance already at the top rather than stacking a new one.
				value = sharedPreferences.getString("pref_remoting_cn", null);
				// If no value is in, start the wizard
				if(value == null || value.isEmpty() ) {
					// Here the VPN is not present, I have to show the wizard
					Log.d(TAG, "VPN profile not found.");
					Intent i = new Intent(getActivity().getApplicationContext(), RemotingWizard.class);
					i.setAction(Intent.ACTION_MAIN);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * 0 marks the user available and deletes "availableTime". Any other value marks them
	 * unavailable and writes the end time: -1 is kept as is, and an offset becomes an absolute
	 * millisecond time. For example, now = 1,000,000 and offset 1,800,000 write "2800000". The
	 * presence command is sent before the file write, so a failed write leaves the widget stale.
	 */
	private void updateAvailability(long restore_time) {
		// 51: presence update command
		Intent intent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_CHANGE_AVAILABLE);
		if (restore_time == 0) {
			// need to bring back presence to available
			intent.putExtra("available", true);
			getActivity().startService(intent);
			getActivity().deleteFile("availableTime");
			updateWidget();
		} else {
			intent.putExtra("available", false);
			getActivity().startService(intent);
			long new_time;
			if (restore_time == -1) {
				Log.d(TAG, "Unavailable ever");
				// -1 tells the widget "until changed"
				new_time = -1;
			} else {
				Log.d(TAG, "updateAvailability with: " + restore_time);
				Calendar c = Calendar.getInstance();
				long now = c.getTimeInMillis();
				Log.d(TAG, "current millis: " + now);
				Log.d(TAG, "current time: " + DateFormat.format("ddd hh:mm", now));
				new_time = now + restore_time;
				Log.d(TAG, "new end time: " + DateFormat.format("ddd hh:mm", new_time));
			}
			FileOutputStream fo;
			try {
				fo = getActivity().openFileOutput("availableTime", Context.MODE_PRIVATE);
				fo.write(String.valueOf(new_time).getBytes());
				fo.close();
				updateWidget();
			} catch (IOException e) {
				Log.d(TAG, "Exception writing time to file: " + e.getMessage());
			}
		}
	}

	private void updateWidget() {
		// An explicit APPWIDGET_UPDATE broadcast to PresenceWidget with all its ids, so every
		// placed instance reads the new state; the id array is empty when none is placed.
		Intent intent = new Intent(getActivity().getApplicationContext(), PresenceWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		AppWidgetManager mgr = AppWidgetManager.getInstance(getActivity());

		ComponentName comp = new ComponentName(getActivity(), PresenceWidget.class);

		int[] ids = mgr.getAppWidgetIds(comp);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		getActivity().sendBroadcast(intent);
	}

	private void updateTimeSummary(String key) {

		// A missing key gives null and nothing changes; getEntry is null when the stored value
		// matches no entry.
		ListPreference lp = (ListPreference) findPreference(key);
		if (lp != null)
			lp.setSummary(lp.getEntry());
	}

	private void updateIntervalSummary(String key) {

		ListPreference lp = (ListPreference) findPreference(key);
		if (lp != null)
			lp.setSummary(lp.getEntry());
	}

	private void updateAvailableMessage(String key) {

		ListPreference lp = (ListPreference) findPreference(key);
		if (lp != null)
			lp.setSummary(lp.getEntry());
	}

	/**
	 * Fills the summaries from stored values; the three list keys go through the null-checked
	 * helpers.
	 */
	private void setSummaries() {
		updateTimeSummary("pref_unavailable_time");
		updateIntervalSummary("pref_history_time");
		updateAvailableMessage("pref_unavailable_message");
		friendlyPref.setSummary(mPrefs.getString("pref_friendly", ""));
		avatarPref.setSummary(mPrefs.getString("pref_avatar", ""));
	}

	/**
	 * Strips the folder and the first extension. "/a/b/photo.jpg" gives "photo", "/a/b/x.tar.gz"
	 * gives "x" and "/a/b/photo" gives "photo". A name with no "/" returns null.
	 */
	private String getFileName(String fullPathname) {
		String fileName = null;

		String parts[] = fullPathname.split("/");
		if (parts.length > 1) {
			String nameParts[] = parts[parts.length - 1].split("\\.");
			if (nameParts.length > 1) {
				fileName = nameParts[0];
			} else {
				fileName = parts[parts.length - 1];
			}
		}
		return fileName;
	}

	/**
	 * Holds the output file. onDecodeEnd writes the bitmap there as PNG, records an avatar request
	 * in the outer mCurrentOperation and sends the update command; the receiver stores the file
	 * name once the service reports success.
	 */
	private class AvatarImageManager extends ImageManager {
		private static final String TAG = "AvatarImageManager";
		private File mOutputFile = null;

		AvatarImageManager(File ouputFile) {
			super();
			mOutputFile = ouputFile;
		}

		@Override
		protected void onDecodeEnd(String path, Bitmap bitmap) {
			Log.i(TAG, ".onDecodeEnd - path: '" + path + "'");
			Log.i(TAG, ".onDecodeEnd - mOutputFile: '" + mOutputFile + "'");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(mOutputFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

				// Readable by all users, not only the owner, so a process outside this app can
				// open the file by path.
				mOutputFile.setReadable(true, false);

				mCurrentOperation = new Operation();
				mCurrentOperation.id = Operation.OID_SET_AVATAR;
				// The absolute path is both the command's value and what the receiver later
				// reduces to a file name.
				mCurrentOperation.data = mOutputFile.getAbsolutePath();

				// 26: avatar update command
				Intent intent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_UPDATE_AVATAR);
				intent.putExtra("value", (String) mCurrentOperation.data);
				getActivity().startService(intent);
			} catch (Exception e) {
				Log.e(TAG, ".onDecodeEnd - Got an exception while processing result: " + e.getMessage());
			}
			// Closed whether or not the write succeeded.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					Log.e(TAG, ".onDecodeEnd - Got an exception while close output stream: " + e.getMessage());
				}
			}
		}
	}


}
