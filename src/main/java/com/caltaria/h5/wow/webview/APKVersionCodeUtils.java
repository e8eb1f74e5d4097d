/*
 * Reads the versionCode of the installed package through PackageManager and gives it back as an
 * int.
 */
package com.caltaria.h5.wow.webview;

import android.content.Context;
import android.content.pm.PackageManager;

public class APKVersionCodeUtils {

	/**
	 * versionCode of the app's installed package, as its manifest gives it
	 */
	public static int getVersionCode(Context context) {
		// If the package lookup throws NameNotFoundException, the method returns 0 instead of
		// throwing.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
