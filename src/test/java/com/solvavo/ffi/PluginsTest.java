/*
 * Calls each native plug-in the way the script runtime does, by method index, and checks both the
 * returned values and the effects on the shadow application and on storage. A call with wrong
 * arguments returns the INVALID pair and starts nothing; an accepted call returns nil and 0.0. The
 * unzip test writes a zip to Downloads, expects it extracted into a folder named after it, and
 * waits on the main looper for the Done or Error callback.
 */
package com.solvavo.ffi;

import static com.solvavo.testing.ScriptRuntime.call;
import static com.solvavo.testing.ScriptRuntime.waitFor;
import static com.solvavo.testing.ScriptRuntime.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.solvavo.libintf.Library;
import com.solvavo.testing.ScriptRuntime;
import com.solvavo.vm.LuaNil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * The pair a plug-in returns for wrong arguments: the code 100.0 and a message.
	 */
	private static final Object[] INVALID = { 100.0, "Invalid Params" };
	private ShadowApplication app;

	@Before
	public void startRuntime() {
		// Builds a fresh main activity before each test; the shadow application then records the
		// activities the plug-ins start.
		ScriptRuntime.start();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsPluginOpensSettingsAndRejectsArguments() {
		N_Settings settings = new N_Settings();
		assertArrayEquals(INVALID, call(settings, "navigateToSettings", "x"));
		// A rejected call must start nothing, so the queue is still empty.
		assertNull(app.getNextStartedActivity());
		assertArrayEquals(new Object[] { LuaNil.nil, 0.0 }, call(settings, "navigateToSettings"));
		assertEquals(Settings.ACTION_SETTINGS, app.getNextStartedActivity().getAction());
	}

	@Test
	public void locationSettingsPluginOpensLocationSettingsAndRejectsArguments() {
		N_LocationSettings location = new N_LocationSettings();
		assertArrayEquals(INVALID, call(location, "open", "x"));
		assertNull(app.getNextStartedActivity());
		assertArrayEquals(new Object[] { LuaNil.nil, 0.0 }, call(location, "open"));
		Intent started = app.getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
		// Only the new-task bit is compared, so other flags may be set as well.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void hpubUnzipExtractsDownloadsZipSkipsEntriesOutsideTargetAndReportsMissingZip() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// '../evil.txt' points outside the target folder, and the test expects it not to be
		// written next to the zip.
		zip(new File(downloads, "book.zip"), "a.txt", "A", "../evil.txt", "E", "sub/b.txt", "B");
		Library unzipFile = new N_androidHpub().getClasses()[0];
		Object instance = unzipFile.createInstance(new Object[0]);

		// An instance alone, with no name or callback, is rejected, and so is one argument too
		// many.
		assertArrayEquals(INVALID, call(unzipFile, "unzip", instance));
		assertArrayEquals(INVALID, call(unzipFile, "unzip", instance, "book", null, "extra"));

		ScriptRuntime.Callback callback = new ScriptRuntime.Callback();
		assertArrayEquals(new Object[] { LuaNil.nil, 0.0 }, call(unzipFile, "unzip", instance, "book", callback));
		// The result arrives later through the callback, so waitFor idles the main looper until
		// Done appears.
		waitFor("Done", () -> callback.has("Done"));
		// The call just before Done must carry the single value 2, which matches the two entries
		// that stay inside the target folder.
		assertEquals(Arrays.asList(2), callback.calls.get(callback.calls.size() - 2));
		assertEquals("A", Files.readString(new File(downloads, "book/a.txt").toPath()));
		assertEquals("B", Files.readString(new File(downloads, "book/sub/b.txt").toPath()));
		assertFalse(new File(downloads, "evil.txt").exists());

		ScriptRuntime.Callback missing = new ScriptRuntime.Callback();
		// A zip name with no file behind it must report Error and never Done.
		call(unzipFile, "unzip", instance, "nobook", missing);
		waitFor("Error", () -> missing.has("Error"));
		assertFalse(missing.has("Done"));
	}
}
