/*
 * Answers the SSO broadcasts. When an app is installed, or another app's first launch announces
 * itself, it re-sends this app's stored token and device id. When a token broadcast arrives, it
 * stores the value under the key carried in the intent.
 */
package com.wellato.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class to enable broadcasting between apps
 * 
 */
public class SSOTokenReceiver extends BroadcastReceiver {
	/*
	 * This function will be executed when an app installed, package added or
	 * token broadcast intent is received.
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			SSOLogger.logDebug("Entered SSOTokenReceiver");
			SSOLogger.logTrace("Intent action is: " + intent.getAction());
			if (!SSOHelperUtils.isNullOrEmptyString(intent.getAction())
					&& (intent.getAction().equals(Constants.SSO_APP_INSTALLED_ACTION)
							|| intent.getAction().equals(Constants.SSO_PACKAGE_ADDED_ACTION))) {

				SSOLogger.logDebug("New app installed, broadcasting token");
				// These reads use KonyMain's application context, not the context passed to
				// onReceive.
				String ssoSharedSecret = SSOHelper.getToken(Constants.KEY_SSO_TOKEN);
				String guid = SSOHelper.getToken(Constants.KEY_APP_GUID);
				// An empty token is still sent, but an empty device id stops both broadcasts.
				if (ssoSharedSecret == null || SSOHelperUtils.isNullOrEmptyString(guid)) {
					SSOLogger.logTrace("Token or device id is null or empty string, not broadcasting the token");
				} else {
					SSOHelper.sendBroadcast(context, ssoSharedSecret, Constants.KEY_SSO_TOKEN);
					SSOHelper.sendBroadcast(context, guid, Constants.KEY_APP_GUID);
				}
			} else if (intent.getAction() != null && intent.getAction().equals(Constants.SSO_BROADCAST_ACTION)) {
				// A missing token or key extra makes saveToken return false without writing.
				SSOHelper.saveToken(context, intent.getStringExtra(Constants.KEY_SSO_TOKEN),
						intent.getStringExtra("key"));
			}

		} catch (Exception e) {
			SSOLogger.logError("Failed to start receiver: " + e.getMessage());
			e.printStackTrace();
		}

	}
}
