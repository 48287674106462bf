/*
 * Opens the system location settings screen from the app context; the new-task flag lets the
 * activity start from a context that is not an activity.
 */
package com.wellato.location;

import android.content.Intent;
import android.provider.Settings;

import com.solvavo.android.KonyMain;

public class StartLocationSettings {

	/**
	 * This is to launch the Location Setting screen
	 */
	public static void startLocationActivity(){
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		KonyMain.getAppContext().startActivity(intent);
	}
}
