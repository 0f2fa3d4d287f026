/*
 * Adapts ContactInfo items to contact_item rows, each showing a name and an avatar. getView reuses
 * recycled rows and shows the display name, parsed as HTML when it starts with "<span>". It hides
 * the avatar for ring-bell devices and dims a row unless its contact is both connected and validly
 * configured. The avatar string is first read as a numeric id and looked up in the contacts data
 * table by getDrawableFromID. If that throws, the string is used as a file path, with a default
 * image when it is empty or fails to load. The logi and loge helpers have empty bodies, so their
 * calls print nothing.
 */
package com.zensavik.vds_phone;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.ContactInfo;
import com.zensavik.utils.HtmlExt;

import java.io.ByteArrayInputStream;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<ContactInfo> {

	private static final String TAG = "ContactAdapter";
	private static final boolean mDebugEnabled = false;

	private LayoutInflater mInflater;

	private Context context;

    public ContactAdapter(Context context, List<ContactInfo> contactList) {
        super(context, R.layout.contact_item, contactList);
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ContactAdapter(Context context, ContactInfo[] contactList){
        super(context, R.layout.contact_item, contactList);
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // A new row is inflated only when the list offers no recycled view; otherwise the old
        // row's views are overwritten below.
        if (row == null){ row = mInflater.inflate(R.layout.contact_item, parent, false);}

        ContactInfo ci = getItem(position);
        if (ci != null){

            TextView contact_name = (TextView)row.findViewById(R.id.contact_name);
            ImageView avatar = (ImageView)row.findViewById(R.id.avatar);

            // Passes the unknown_name string as the fallback for a contact without a usable name.
            String name = ci.getDisplayName(getContext().getString(R.string.unknown_name));
            logi("getView","Item Name="+name);
            if( name.startsWith("<span>") ){
                contact_name.setText( HtmlExt.fromHtml(name) );
            }else{
                contact_name.setText(name);
            }

            try{

                if (ci.type == CommonDefs.DeviceType.DT_RINGBELL){
                    avatar.setVisibility(View.GONE);
                }else{
                    avatar.setVisibility(View.VISIBLE);
                    logi("getView","Setting avatar for "+ci.id+" with path="+ci.avatar);

                    // Long.decode accepts decimal, 0x hex or leading-zero octal text. A null or
                    // non-numeric avatar throws here and is handled as a path in the catch.
                    Long icon_id = Long.decode(ci.avatar);
                    avatar.setImageDrawable(getDrawableFromID(icon_id));
                }

            }catch (Exception e){
                // Reached on any exception from the decode or the id lookup, so a failed lookup
                // also falls back to the path.
                avatar.setImageDrawable( getDrawableFromPath(ci.avatar) );
            }

            // Both flags must hold for full opacity; any other combination shows the row at 0.4
            // alpha.
            if(ci.is_connected && ci.is_configuration_valid){
                row.setAlpha(1f);
            }else{
                row.setAlpha(0.4f);
            }
        }
        return row;
    }

    /**
     * Null or empty paths skip straight to the default avatar, as does a construction that throws.
     */
    private Drawable getDrawableFromPath(String path){
        logi("getDrawableFromPath","path="+path);
        Resources res = context.getResources();
        Drawable photo = null;

        // Not a contact Photo, try the path
        if (path != null && path.isEmpty() == false) {
            try {
                photo = new BitmapDrawable(res, path);
            } catch (Exception e) {
                loge("getDrawableFromPath", "error load photo: " + e.getMessage());
            }
        }
        // Use Default Photo if no avatar found
        if (photo == null) {
            logi("getDrawableFromPath", "using default avatar");
            photo = res.getDrawable(R.drawable.ic_avatar_default);
        }
        return photo;
    }

    /**
     * Queries only the Photo.PHOTO column of the given URI. A null cursor returns null, while a
     * missing row or blob leaves the bitmap null inside the returned drawable.
     */
    private Drawable getDrawableFromUri(String uri){
    	Drawable photo;
    	Bitmap bt = null;
    	if( uri == null || uri.isEmpty() ){
    		photo = context.getResources().getDrawable(R.drawable.ic_avatar_default);
    	}else{
	        Uri _uri = Uri.parse(uri);
	        Cursor cur = context.getContentResolver().query( _uri, new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
	        if (cur == null) return null;

	        byte[] data = null;
	        try {
	            if (cur.moveToFirst()) {
                    data = cur.getBlob(0);
                    if (data != null) {
                        bt = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            }catch(Exception e){
                loge("getDrawableFromUri","error load photo: "+e.getMessage());
            }finally{
                cur.close();
            }
	        photo = new BitmapDrawable(bt);
    	}
    	return photo;
    }

    private Drawable getDrawableFromID(long id){
        logi("getDrawableFromID", "called with id=" + id);
        Drawable photo = null;


        // Matches rows whose data14 column equals the id, and reads the Photo.PHOTO blob of the
        // first row.
        Cursor cur = context.getContentResolver().query( ContactsContract.Data.CONTENT_URI, null,
                new String("data14 = ?"), new String[] {String.valueOf(id)} , null);

        logi("getDrawableFromID", "After first query there are " + cur.getCount() + " rows");

        byte[] data = null;
        Bitmap bt = null;
        try {

            // There can be more than one result, takes the first
            if (cur.moveToFirst()) {
                data = cur.getBlob(cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                if (data != null) {
                    logi("getDrawableFromID", "data is not null");
                    bt = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
                else {
                    logi("getDrawableFromID", "data is null");
                }
            }
        }catch(Exception e){
            loge("getDrawableFromID","error load photo: "+e.getMessage());
        }finally{
            cur.close();
        }

        if (bt != null) {
            logi("getDrawableFromID", "bt is not null, height: " + bt.getHeight());
        }
        else {
            loge("getDrawableFromID", "bt is null!!");
        }
        // The drawable is built even when no bitmap was decoded.
        photo = new BitmapDrawable(bt);

        return photo;
    }

	private static void logi(String method, String log) {
	}

	private static void loge(String method, String log) {
	}
}
