/*
 * Fills grid rows listing function buttons, each with its name, image, an activation checkbox and
 * up/down arrows. Rows are recycled: a new row is inflated once and its child views are cached in
 * a ViewHolder stored as the row's tag. Each call reads the FuncButton at that position and shows
 * its state.
 */
package com.zensavik.vds_phone;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class WidgetButtonsAdapter extends ArrayAdapter<FuncButton> {

	private ArrayList<FuncButton> entries;
	private Activity activity;
	private int Size;

	/**
	 * Holds the row's child views in the view's tag, so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		public TextView functionName;
		public ImageView image;
		public CheckBox	cb;
		public Button moveupButton;
		public Button movedownButton;
	}

	public WidgetButtonsAdapter(Activity a, int resource, ArrayList<FuncButton> entries) {
		super(a, resource,  entries);
		this.entries = entries;
		activity = a; 
	}
	 
	/**
	 * Each call rewrites the text, image, checkbox and arrow visibility, so a recycled row does
	 * not keep the previous position's values; a null entry leaves the row as it was. The arrows
	 * appear only when the order number is not -1.
	 */
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = v;
		ViewHolder holder;

		if(view == null) {
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.grid_item, parent, false);

			holder = new ViewHolder();

			holder.functionName = (TextView)view.findViewById(R.id.small);
			holder.image = (ImageView)view.findViewById(R.id.btnimag);
			holder.cb = (CheckBox)view.findViewById(R.id.checkBox1);
			holder.moveupButton = (Button)view.findViewById(R.id.upArrow);
			holder.movedownButton = (Button)view.findViewById(R.id.downArrow);

			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		FuncButton e = entries.get(position);
		if(e !=null) {
	
			holder.functionName.setText(e.getFunctionName());
			holder.image.setImageDrawable(e.getImage());
			int selectedNum = e.getOrderNumber();
			boolean isActivated = e.getActivated();
			holder.cb.setChecked(isActivated);
			if (selectedNum != -1) {
				holder.moveupButton.setVisibility(View.VISIBLE);
				holder.movedownButton.setVisibility(View.VISIBLE);
			} else {
				holder.moveupButton.setVisibility(View.INVISIBLE);
				holder.movedownButton.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}
}
