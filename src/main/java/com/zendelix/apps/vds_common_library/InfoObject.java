/*
 * Holds a label, an icon, a package name and a class name for one list row.
 */
package com.zendelix.apps.vds_common_library;

import android.graphics.drawable.Drawable;

public class InfoObject {
	
	public String label;
	public String pkgName;
	public String className;
	public Drawable icon;
	
	public InfoObject(){
		label = "";
		pkgName = "";
		className = "";
		icon = null;
	}
	
	/**
	 * The arguments come in label, icon, package, class order, which differs from the field order.
	 */
	public InfoObject(String label, Drawable icon, String pkName, String className){
		super();
		this.label = label;
		this.pkgName = pkName;
		this.className = className;
		this.icon = icon;
	}
}
