/*
 * Checks that each SettingsNavigation method starts the activity for its system settings screen,
 * read back in call order from the shadow application's queue of started activities. Also checks
 * that KonyCMSVersion returns fixed SDK version, type and platform strings.
 */
package com.wellato.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.solvavo.testing.ScriptRuntime;
import com.wellato.cms.client.KonyCMSVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsNavigationTest {

	@Test
	public void eachMethodOpensItsSettingsScreen() {
		ScriptRuntime.start();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		SettingsNavigation.securitySettings();
		// getNextStartedActivity pops the queue, so each assertion sees only the intent from the
		// call just before it.
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, app.getNextStartedActivity().getAction());
		SettingsNavigation.wifiSettings();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, app.getNextStartedActivity().getAction());
		SettingsNavigation.generalSettings();
		assertEquals(Settings.ACTION_SETTINGS, app.getNextStartedActivity().getAction());
		SettingsNavigation.pushSettings();
		Intent push = app.getNextStartedActivity();
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", push.getAction());
		// The notification screen is opened for the package named in this extra.
		assertEquals("com.wellato.cms", push.getStringExtra("android.provider.extra.APP_PACKAGE"));
	}

	@Test
	public void cmsVersionNamesSdk() {
		assertEquals("8.4.96", KonyCMSVersion.getSdkVersion());
		assertEquals("android-native", KonyCMSVersion.getSdkType());
		assertEquals("android", KonyCMSVersion.getPlatformType());
	}
}
