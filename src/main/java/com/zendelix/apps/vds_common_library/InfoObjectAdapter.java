/*
 * Binds an array of InfoObject items to list rows, showing each item's label in the appname view
 * and its icon in the icon view.
 */
package com.zendelix.apps.vds_common_library;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class InfoObjectAdapter extends ArrayAdapter<InfoObject> implements ListAdapter {
	private final InfoObject[] values;
	private LayoutInflater mInflater;
	private int mLayoutRes;
	
	public InfoObjectAdapter(Context context, int layout, InfoObject[] values){
		super(context, layout, values);
		mLayoutRes = layout;
		// A layout id of -1 selects the library's subapp_item row layout for getView.
		if(mLayoutRes==-1){
			mLayoutRes = R.layout.subapp_item;
		}
		Log.d("InfoObjectAdapter","building with "+values.length+" items");
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("InfoObjectAdapter","getView");
		// Rows come from the array kept by this class, so the position must lie within values.
		InfoObject rowValue = this.values[position];
		View view;
		// A recycled convertView is reused as it is; a new row is inflated only when none is
		// given.
		if(convertView==null){
			view = mInflater.inflate(mLayoutRes,parent,false);
		}else{
			view = convertView;
		}
		
        TextView tv = (TextView)view.findViewById(R.id.appname);
        // Each view is set only if the layout has it, so a layout without appname or icon still
        // works.
        if (tv != null)
            tv.setText(rowValue.label);

        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        if (iv != null)
    	    iv.setImageDrawable(rowValue.icon);
		return view;
	}

	
}
