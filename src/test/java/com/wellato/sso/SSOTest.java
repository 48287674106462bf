/*
 * Covers the SSO token helper. A store or delete takes effect only once the main looper has run,
 * so each one is followed by idling before the token is read back. Other tests check that empty or
 * null keys fail without broadcasting, and that a package without the permission receives nothing.
 * They also check that the installed broadcast goes out once and shares the stored token and
 * device id, and that the logger's level filters lines.
 */
package com.wellato.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.solvavo.testing.ScriptRuntime;
import com.wellato.logger.Constants.LogLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SSOTest {
	private ShadowApplication app;

	@Before
	public void startRuntime() {
		ScriptRuntime.start();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	private List<String> broadcastKeys() {
		// Lists each SSO broadcast as key=token, the form the expectations are written in.
		return app.getBroadcastIntents().stream().filter(i -> Constants.SSO_BROADCAST_ACTION.equals(i.getAction()))
				.map(i -> i.getStringExtra("key") + "=" + i.getStringExtra(Constants.KEY_SSO_TOKEN))
				.collect(Collectors.toList());
	}

	@Test
	public void insertedTokenIsSavedByReceiverAndDeleteBlanksIt() {
		assertTrue(SSOHelper.insertToken("secret", "session"));
		// The token is saved by a receiver, so the main looper must run before it can be read.
		ShadowLooper.idleMainLooper();
		assertEquals("secret", SSOHelper.getToken("session"));

		assertTrue(SSOHelper.deleteToken("session"));
		ShadowLooper.idleMainLooper();
		// After a delete the token reads as the empty string, not null.
		assertEquals("", SSOHelper.getToken("session"));
	}

	@Test
	public void tokenIsNotSentToAppWithoutThePermission() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		// Installs a second package with a receiver for the SSO action. It must get no intent,
		// since it holds no permission.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
		List<Intent> received = new ArrayList<>();
		RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(Constants.SSO_BROADCAST_ACTION));

		assertTrue(SSOHelper.insertToken("secret", "session"));
		ShadowLooper.idleMainLooper();
		assertEquals("secret", SSOHelper.getToken("session"));
		assertTrue(received.isEmpty());
	}

	@Test
	public void nullOrEmptyKeyFails() {
		assertFalse(SSOHelper.insertToken("secret", ""));
		assertFalse(SSOHelper.deleteToken(null));
		// An empty key gives null from getToken, whereas a deleted key gives the empty string.
		assertNull(SSOHelper.getToken(""));
		assertTrue(app.getBroadcastIntents().isEmpty());
	}

	@Test
	public void appInstalledBroadcastIsSentOnFirstLaunchOnlyAndReceiverSharesStoredToken() {
		SSOHelper.insertToken("secret", Constants.KEY_SSO_TOKEN);
		SSOHelper.insertToken("device-1", Constants.KEY_APP_GUID);
		ShadowLooper.idleMainLooper();
		// Clears the broadcasts from the two inserts, so only those that follow are counted.
		app.clearBroadcastIntents();

		SSOHelper.sendAppInstalledBroadcast();
		// Calling it a second time sends no second installed broadcast.
		SSOHelper.sendAppInstalledBroadcast();
		ShadowLooper.idleMainLooper();
		assertEquals(1, app.getBroadcastIntents().stream()
				.filter(i -> Constants.SSO_APP_INSTALLED_ACTION.equals(i.getAction())).count());
		// The stored token and the device id are shared as two SSO broadcasts, in that order.
		assertEquals(List.of("ssoTokenKey=secret", "deviceID=device-1"), broadcastKeys());

		app.clearBroadcastIntents();
		// Robolectric registers the manifest receiver with its actions only, so no package data here
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		ShadowLooper.idleMainLooper();
		// The package-added receiver shares the same two values, in the same order.
		assertEquals(List.of("ssoTokenKey=secret", "deviceID=device-1"), broadcastKeys());
	}

	@Test
	public void logLevelFiltersLinesAndNamesTheCaller() {
		ShadowLog.clear();
		// At ERROR level only the failure line passes. The finally block restores TRACE, so later
		// tests log fully.
		SSOLogger.setLogLevel(LogLevel.ERROR);
		try {
			SSOHelper.getToken("");
		} finally {
			SSOLogger.setLogLevel(LogLevel.TRACE);
		}
		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(SSOLogger.TAG);
		assertEquals(1, lines.size());
		// Each line starts with the caller's class and method name, followed by the message.
		assertTrue(lines.get(0).msg.startsWith("com.wellato.sso.SSOHelper.getToken: GetToken: Failed."));
	}
}
