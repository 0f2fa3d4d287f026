/*
 * Turns each RegistryInfo call-log entry into a registry_item row with a direction icon, an
 * avatar, a name and a date. getView first treats the avatar string as a number for a contacts
 * photo lookup through getDrawableFromID. When that throws, it treats the string as an image file
 * path through getDrawableFromPath, and both loaders fall back to ic_avatar_default. Avatars whose
 * path contains "CallCameraShot" and still exist on disk open in an image viewer when tapped. Rows
 * are recycled, so every per-row setting is assigned again on each call.
 */
package com.zensavik.vds_phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavik.utils.HtmlExt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

public class RegistryAdapter extends ArrayAdapter<RegistryInfo> {

    private static String TAG = "RegistryAdapter";

    private final Context context;
    /**
     * getView reads entries straight from this list by position rather than through getItem.
     */
    private final ArrayList<RegistryInfo> myRegistry;

    public RegistryAdapter(Context context, ArrayList<RegistryInfo> values) {
        super(context, R.layout.registry_item, values);
        this.context = context;
        this.myRegistry = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = convertView;

        // A recycled convertView is reused as is, so every view below is set again for each
        // position, including clearing a stale click listener.
        if (rowView == null)
            rowView = inflater.inflate(R.layout.registry_item, parent, false);

        RegistryInfo item = myRegistry.get(position);

        ImageView imgDir = (ImageView) rowView.findViewById(R.id.reg_direction);
        // Direction 0 with ACCEPTED shows ic_call_in, and direction 0 with MISSED shows
        // ic_call_in_miss; any other direction, whatever its status, shows ic_call_out.
        imgDir.setImageResource(((item.callDirection == 0) && (item.callStatus == RegistryInfo.CallStatus.ACCEPTED)) ? R.drawable.ic_call_in : ((item.callDirection == 0) && (item.callStatus == RegistryInfo.CallStatus.MISSED)) ? R.drawable.ic_call_in_miss : R.drawable.ic_call_out);

        ImageView imgAvatar = (ImageView) rowView.findViewById(R.id.reg_avatar);
        TextView displayNameTxt = (TextView) rowView.findViewById(R.id.reg_display_name);

        Log.i(TAG, String.format("item.avatar: '%s'", item.avatar));

        // use avatar as contact photo id or, failing that, as picture path
        try {
            // Long.decode accepts decimal and 0x or # hex forms, so "42" looks up photo id 42,
            // while a path such as ".../CallCameraShot/a.jpg" throws NumberFormatException and
            // goes to the path loader; any other exception raised by the ID lookup lands in this
            // fallback too.
            imgAvatar.setImageDrawable(getDrawableFromID(Long.decode(item.avatar)));
        } catch (Exception ex) {
            imgAvatar.setImageDrawable(getDrawableFromPath(item.avatar));
        }

        // Held in a final local so the click listener below can still read it after getView
        // returns.
        final String avatarPath = item.avatar;

        // Only camera-shot avatars get a click handler; a recycled row's earlier one is cleared.
        imgAvatar.setOnClickListener(null);
        imgAvatar.setClickable(false);
        // The tap handler is attached only when the path is a camera shot that still exists; if
        // the file is gone, the avatar does not respond to taps.
        if (avatarPath.contains("CallCameraShot")) {
            if (new File(avatarPath).exists()) {
                imgAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show photo in default viewer
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + avatarPath), "image/*");
                        // The NEW_TASK flag lets startActivity work from a context that is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
            }
        }

        if (item.displayName.startsWith("<span>"))
            displayNameTxt.setText(HtmlExt.fromHtml(item.displayName));
        else
            displayNameTxt.setText(item.displayName);

        TextView tsTxt = (TextView) rowView.findViewById(R.id.reg_timestamp);
        // date is already a display string; no formatting happens here.
        tsTxt.setText(myRegistry.get(position).date);

        return rowView;
    }

    /**
     * Always returns a drawable: a null or empty path, or a file that fails to decode (decodeFile
     * returns null or throws), yields ic_avatar_default.
     */
    private Drawable getDrawableFromPath (String path) {
        Bitmap bm = null;
        Drawable res = null;

        if ((path != null) && !path.isEmpty()) {
            // camera shots are downsampled
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 8 keeps every eighth pixel in each dimension, so a 4000x3000 shot
            // decodes to 500x375, using 1/64 of the memory.
            if (path.contains("CallCameraShot"))
                options.inSampleSize = 8;

            try {
                bm = BitmapFactory.decodeFile(path, options);
            } catch (Exception e) {
                Log.e(TAG + ".getDrawableFromUri()", "error load photo: " + e.getMessage());
                bm = null;
            }

            if (bm != null)
                res = new BitmapDrawable(context.getResources(), bm);
        }

        if (res == null) {
            Log.e(TAG, "--- USE DEFAULT AVATAR");
            res = context.getResources().getDrawable(R.drawable.ic_avatar_default);
        }

        return res;
    }

    /***
     * Method uses ContentResolver class to do a query on user contact in order to
     * extract his BLOB contact image
     *
     * @param photoID in URI format as string
     * @return Drawable or null
     */
    private Drawable getDrawableFromUri(String photoID) {

        Drawable ret = null;

        if (photoID != null) {

            Bitmap bm = null;
            Uri contactUri = Uri.parse(photoID);

            // Only the first row's DATA15 blob is read; if the query returns no cursor at all, the
            // caller gets null.
            Cursor cursor = context.getContentResolver().query(contactUri,
                    new String[]{android.provider.ContactsContract.Data.DATA15},
                    null, null, null);

            if (cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);

                    if (data != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(data);
                        bm = BitmapFactory.decodeStream(bis);
                    }
                }
            } finally {
                cursor.close();
            }

            ret = new BitmapDrawable(bm);
        } else {
            ret = context.getResources().getDrawable(R.drawable.ic_avatar_default);
        }

        return ret;
    }

    /**
     * Get contact photo drawable for the given photo id (matched against data14).
     */
    private Drawable getDrawableFromID(long id) {

        Log.i(TAG + "/getDrawableFromID()", "call with id=" + id);

        // Looks up the contacts Data row whose data14 equals id (bound as text) and decodes its
        // data15 blob. No row, a null blob or a failed decode all return ic_avatar_default. An
        // exception from the query itself propagates to getView, which then treats the avatar as a
        // path.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                new String("data14 = ?"),
                new String[]{String.valueOf(id)},
                null);

        Log.i(TAG + "/getDrawableFromID()", "After first query there are " + cursor.getCount() + " rows");
        Bitmap bt = null;

        try {
            if (cursor.moveToFirst()) {
                //column data15 contains bitmap image
                byte[] data = cursor.getBlob(cursor.getColumnIndex("data15"));

                if (data != null) {
                    Log.i(TAG + "/getDrawableFromID()", "data is not null");

                    //decode bitmap image
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    bt = BitmapFactory.decodeStream(bis);
                } else {
                    Log.i(TAG + "/getDrawableFromID()", "data is null");
                }
            }
        } catch (Exception e) {
            Log.e(TAG + "/getDrawableFromID()", "error load photo: " + e.getMessage());
        } finally {
            // Once the query has returned a cursor, it is closed on every path, including after a
            // caught exception.
            cursor.close();
        }

        Drawable ret = null;

        if (bt != null) {
            Log.i(TAG + "/getDrawableFromID()", "bt is not null, height: " + bt.getHeight());
            ret = new BitmapDrawable(bt);
        } else {
            Log.e(TAG + "/getDrawableFromID()", "bt is null!!");
            ret = context.getResources().getDrawable(R.drawable.ic_avatar_default);
        }

        return ret;
    }
}
