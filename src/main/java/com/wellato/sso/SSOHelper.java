/*
 * Shares tokens between apps: each value is stored in a private file named after its key and sent
 * to other apps' receivers by broadcast. insertToken only broadcasts, and a receiver such as
 * SSOTokenReceiver stores the value through saveToken. deleteToken empties the local file and
 * broadcasts an empty value so receivers do the same. A first-launch broadcast asks installed apps
 * to resend their token and device id, and a SharedPreferences flag limits it to one send.
 */
package com.wellato.sso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.solvavo.android.KonyMain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Single sign on.
 * 
 */
public class SSOHelper {

	/**
	 * Nothing is written locally here; true means the broadcast step ran, and it is also returned
	 * when no receiver matched.
	 */
	public static boolean insertToken(String token, String key) {
		Context context = KonyMain.getAppContext();
		return sendBroadcast(context, token, key);
	}

	public static boolean deleteToken(String key) {
		Context context = KonyMain.getAppContext();
		return deleteToken(context, key);
	}

	public static boolean deleteToken(Context context, String key) {
		SSOLogger.logTrace("Entered deleteToken method");
		if (SSOHelperUtils.isNullOrEmptyString(key) || context == null) {
			SSOLogger.logError("DeleteToken: Failed. Key or context cannot be null or empty string");
			return false;
		}
		boolean retVal = false;
		try {
			// The result reflects the local write only; the broadcast's result is ignored.
			retVal = SSOHelperUtils.writeToFile(context, key, "");
			SSOLogger.logInfo("Token deleted successfully");
			sendBroadcast(context, "", key);
		} catch (IOException e) {
			SSOLogger.logError("Failed to delete sso token: " + e.getMessage());
		} catch (Exception e) {
			SSOLogger.logError("Failed to delete sso token: " + e.getMessage());
		}
		return retVal;
	}

	public static String getToken(String key) {
		Context context = KonyMain.getAppContext();
		return getToken(context, key);
	}

	public static String getToken(Context context, String key) {
		String retVal = null;
		SSOLogger.logTrace("Entered the getToken method");
		if (context == null || SSOHelperUtils.isNullOrEmptyString(key)) {
			SSOLogger.logError("GetToken: Failed. Key or context cannot be null or empty string");
			return null;
		}
		try {
			// Any read failure, including a missing file for a key never saved, leaves retVal
			// null, and that null is returned.
			retVal = SSOHelperUtils.readFromFile(context, key);
		} catch (FileNotFoundException e) {
			SSOLogger.logError("File used to save token not found: " + e.getMessage());
		} catch (IOException e) {
			SSOLogger.logError("Unable to read the token from file: " + e.getMessage());
		} catch (Exception e) {
			SSOLogger.logError("Unable to read the token from file: " + e.getMessage());
		}
		SSOLogger.logInfo("SSO token retrieved successfully ");
		return retVal;
	}

	/**
	 * Send a broadcast to all apps that contain the broadcast receiver and hold
	 * the signature permission
	 * 
	 * @param context
	 * @param token
	 * @param key
	 * @return true if token is sent to broadcast
	 */

	public static boolean sendBroadcast(Context context, String token, String key) {
		SSOLogger.logTrace("Entered sendBroadcast method");

		// A token of "" passes this check, which is how deleteToken broadcasts a deletion.
		if (context == null || token == null || SSOHelperUtils.isNullOrEmptyString(key)) {
			SSOLogger.logError("sendBroadcast: Failed. Context, token or key cannot be null or empty string");
			return false;
		}
		SSOLogger.logDebug("Sending token for broadcast");
		Intent intent = new Intent();
		// Example: sendAppInstalledBroadcast passes "true" with KEY_APP_FIRST_LAUNCH; the first
		// time, the stored flag defaults to true, so the install action is sent and the flag set
		// to false; every later call returns true without sending.
		if (key.equalsIgnoreCase(Constants.KEY_APP_FIRST_LAUNCH) && token.equalsIgnoreCase("true")) {
			SharedPreferences tempFile = context.getSharedPreferences(Constants.SSO_FILE, Context.MODE_PRIVATE);
			if (tempFile.getBoolean(Constants.KEY_APP_FIRST_LAUNCH, true)) {
				SSOLogger.logInfo("First app launch");
				intent.setAction(Constants.SSO_APP_INSTALLED_ACTION);
				// commit writes synchronously, so the flag is saved before the broadcast goes out.
				tempFile.edit().putBoolean(Constants.KEY_APP_FIRST_LAUNCH, false).commit();
			} else {
				return true;
			}
		} else {
			intent.setAction(Constants.SSO_BROADCAST_ACTION);
			intent.putExtra(Constants.KEY_SSO_TOKEN, token);
			intent.putExtra("key", key);
		}

		// The same intent is reused for each receiver found; its component is replaced on each
		// pass.
		List<ResolveInfo> broadcasts = context.getPackageManager().queryBroadcastReceivers(intent, 0);

		for (ResolveInfo receiverInfo : broadcasts) {
			intent.setComponent(new ComponentName(receiverInfo.activityInfo.packageName, receiverInfo.activityInfo.name));
			intent.setPackage(Constants.SSO_PACKAGE);
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// Only receivers whose app holds SSO_PERMISSION get the intent;
			// FLAG_INCLUDE_STOPPED_PACKAGES also reaches apps that have not run since install.
			context.sendBroadcast(intent, Constants.SSO_PERMISSION);
		}
		SSOLogger.logInfo("Token broadcasted successful");
		return true;
	}

	/**
	 * Save token sent from broadcaast to a file
	 * 
	 * @param context
	 * @param text
	 * @param key
	 */
	public static boolean saveToken(Context context, String text, String key) {
		SSOLogger.logTrace("Entered saveToken method");
		boolean ret = false;
		if (context == null || SSOHelperUtils.isNullOrEmptyString(key) || text == null) {
			SSOLogger.logError("saveToken: Failed. Context, key or token cannot be null");
			return false;
		}
		try {
			// ret stays false when writeToFile rejects its input or throws; exceptions are only
			// logged.
			ret = SSOHelperUtils.writeToFile(context, key, text);
			SSOLogger.logInfo("SSO token stored successfully");

		} catch (IOException e) {
			SSOLogger.logError("Problem fetching the broadcasted token: " + e.getMessage());
		} catch (Exception e) {
			SSOLogger.logError("Problem fetching the broadcasted token: " + e.getMessage());
		}
		return ret;
	}

	/**
	 * This will be executed on first app launch, to get the available tokens.
	 */
	public static void sendAppInstalledBroadcast() {
		Context context = KonyMain.getAppContext();
		sendAppInstalledBroadcast(context);
	}

	public static void sendAppInstalledBroadcast(Context context) {
		SSOLogger.logTrace("Entered sendExplicitLaunchBroadcast method");

		sendBroadcast(context, "true", Constants.KEY_APP_FIRST_LAUNCH);
	}

}
