/*
 * Thin wrappers that send info and error lines to android.util.Log.
 */
package com.quadavan.utils;

import android.util.Log;

public class BKUtilLogger {

	public static void showInfoLog(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void showErrorLog(String tag, String msg) {
		Log.e(tag, msg);
	}
}
