/*
 * Shows a one-time startup dialog on Xiaomi devices that offers to open a system permission-editor
 * screen for this app. showStartupDialogs is the only public entry point. It checks the
 * manufacturer and a boolean kept in a private SharedPreferences file. It then delegates to the
 * dialog method, which records in that same file that the request was shown.
 */
package com.zensavik.vds_phone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

/**
 * This class is responsible for performing some device-specific operations
 * needed for proper functioning of the app on them.
 */
public class DeviceSpecificOperations {

  /**
   * Both the startup check and the dialog method open this same preferences file, so the flag
   * written by one is seen by the other.
   */
  private static final String DEVICE_SPECIFIC_PREFERENCES_NAME =
      "device_specific_preferences";
  private static final String PREFERENCE_MIUI_PERMISSIONS_REQUESTED =
      "miui_permissions_requested";

  /**
   * Shows startup dialogs used for requesting additional
   * permissions, etc.
   */
  public static void showStartupDialogs(Context that) {
    SharedPreferences preferences = that.getSharedPreferences(
        DEVICE_SPECIFIC_PREFERENCES_NAME, Context.MODE_PRIVATE);
    // The dialog is offered only when the manufacturer matches and the flag is still false; a
    // missing flag counts as false, so a fresh install shows it.
    if (isXiaomiDevice() &&
        !preferences.getBoolean(PREFERENCE_MIUI_PERMISSIONS_REQUESTED,
          /* defValue: */ false)) {
      showMiuiPermissionsRequestDialog(that);
    }
  }

  private static boolean isXiaomiDevice() {
    return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
  }

  private static void showMiuiPermissionsRequestDialog(final Context that) {

    // The package name extra tells the target activity which app to edit, and NEW_TASK is needed
    // because startActivity is called on a plain Context, which may not be an Activity.
    final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
    intent.putExtra("extra_pkgname", that.getPackageName());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // Check if intent is callable
    if (!isIntentCallable(that, intent))
      return;

    new AlertDialog.Builder(that)
      .setTitle(R.string.permissions_required)
      .setMessage(Html.fromHtml(that.getString(
              R.string.miui_specific_permissions_request_message)))
      .setPositiveButton(R.string.open_settings,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              that.startActivity(intent);
            }
          })
      .create().show();

    // The flag is set as soon as the dialog is shown, whether or not the button is tapped. If the
    // intent had no handler, the method returned earlier and the check runs again on the next
    // startup.
    SharedPreferences preferences = that.getSharedPreferences(
        DEVICE_SPECIFIC_PREFERENCES_NAME, Context.MODE_PRIVATE);
    preferences.edit()
      .putBoolean(PREFERENCE_MIUI_PERMISSIONS_REQUESTED, true)
      .apply();
  }

  /**
   * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
   * startActivity needs to resolve an implicit intent.
   */
  private static boolean isIntentCallable(Context that, Intent intent) {
    return !that.getPackageManager().
      queryIntentActivities(intent,
          PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
  }
}
