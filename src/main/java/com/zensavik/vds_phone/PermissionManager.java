package com.zensavik.vds_phone;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helper: finds which of a set of permissions are still missing and asks the
 * user for them.
 */
public class PermissionManager {
	/** Needed to carry the microphone audio of a call. */
	public static final String[] CALL_PERMISSIONS = { Manifest.permission.RECORD_AUDIO };
	/** Needed for the avatar and camera-shot files kept in the shared Pictures folder. */
	public static final String[] STORAGE_PERMISSIONS = { //
			Manifest.permission.READ_EXTERNAL_STORAGE, //
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private PermissionManager() {
	}

	/**
	 * Counts the permissions not granted yet and, when there are any, requests them with the given
	 * code; the answer comes to the activity's onRequestPermissionsResult.
	 *
	 * @return the number of permissions that were missing (0 means all are granted)
	 */
	public static int checkRequiredPermissions(Activity activity, String[] permissions, int requestCode) {
		List<String> missing = new ArrayList<String>();
		for (String p : permissions) {
			// Each permission is checked on its own, so only the missing ones are requested.
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
				missing.add(p);
		}
		if (!missing.isEmpty())
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
		// A result above 0 means a request is pending, so the caller should wait for the answer.
		return missing.size();
	}

	/** True when every result is PERMISSION_GRANTED. */
	public static boolean checkAllGranted(int[] grantResults) {
		// An empty result array, as when the request is interrupted, counts as all granted.
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}
}
