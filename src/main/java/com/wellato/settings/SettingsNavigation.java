package com.wellato.settings;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.solvavo.android.KonyMain;

public class SettingsNavigation {
	
	/**
	 * This is to launch the settings screen
	 */
	public static void launchSettings(){
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		KonyMain.getAppContext().startActivity(intent);
	}
	
	/**
	 * This is to launch the Security Setting screen
	 */
	public static void securitySettings(){
		Context context = KonyMain.getAppContext();
		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * This is to launch the WIFI Setting screen
	 */
	public static void wifiSettings(){
		Context context = KonyMain.getAppContext();
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * This is to launch the Notifications Setting screen
	 */
	public static void pushSettings(){
		try {
			Context context = KonyMain.getAppContext();
			Intent intent = new Intent();
			final String APP_PACKAGE = "app_package";
			final String APP_UID = "app_uid";
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(APP_PACKAGE, context.getPackageName());
			intent.putExtra(APP_UID, context.getApplicationInfo().uid);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception ex) {
			// failures to open the notification settings are ignored
		}
	}
	
	/**
	 * This is to launch the Device Setting screen
	 */
	public static void generalSettings(){
		Context context = KonyMain.getAppContext();
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
