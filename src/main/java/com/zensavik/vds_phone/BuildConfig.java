package com.zensavik.vds_phone;

public final class BuildConfig {
	public final static String APPLICATION_ID = "com.zensavik.vds_phone";
	public final static String BUILD_TYPE = "release";

	public final static boolean DEBUG = false;

	public final static int VERSION_CODE = 40000050;
	public final static String VERSION_NAME = "5.2.4";
}
