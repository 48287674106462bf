/*
 * String constants shared by the SSO classes: broadcast actions, the permission receivers must
 * hold, the SharedPreferences file name, and keys used both as intent extras and as private file
 * names.
 */
package com.wellato.sso;

public class Constants {

	public static final String SSO_BROADCAST_ACTION = "com.wellato.ssobroadcast";
	public final static String SSO_FILE = "ssoSharedSecretTempFile";
	public static final String SSO_PACKAGE = "com.wellato.sso";
	public static final String KEY_SSO_TOKEN = "ssoTokenKey";
	public static final String KEY_APP_FIRST_LAUNCH = "appFirstLaunch";
	public static final String KEY_APP_GUID = "deviceID";
	public static final String SSO_APP_INSTALLED_ACTION="com.wellato.ssoappinstalled";
	public static final String SSO_PACKAGE_ADDED_ACTION="android.intent.action.PACKAGE_ADDED";
	// Signature permission a receiving app must hold to be sent the token.
	public static final String SSO_PERMISSION = "com.wellato.sso.permission.SSO_TOKEN";
}
