package com.solvavo.testing;

import static org.junit.Assert.fail;

import com.solvavo.android.KonyMain;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Plays the app runtime's part for the tests: starts it, calls plug-ins, records callbacks. */
public final class ScriptRuntime {
	private ScriptRuntime() {
	}

	public static KonyMain start() {
		return Robolectric.buildActivity(KonyMain.class).setup().get();
	}

	/** Calls a plug-in method as the runtime does: by its index in getMethods(). */
	public static Object[] call(Library library, String method, Object... args) {
		return library.execute(Arrays.asList(library.getMethods()).indexOf(method), args);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Writes a zip of name/content pairs. */
	public static File zip(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/** The script's callback: records each call's arguments. */
	public static class Callback implements Function {
		public final List<List<Object>> calls = new CopyOnWriteArrayList<>();

		@Override
		public Object[] execute(Object[] args) {
			calls.add(Arrays.asList(args));
			return null;
		}

		public List<Object> last() {
			return calls.isEmpty() ? null : calls.get(calls.size() - 1);
		}

		public boolean has(Object first) {
			return calls.stream().anyMatch(c -> c.get(0).equals(first));
		}
	}
}
