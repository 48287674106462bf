/*
 * Runs plug-in and class calls named in system properties inside a Robolectric test and prints
 * every result, callback, started activity and file left behind. The run method registers three
 * plug-ins by namespace, starts the main activity, copies the input files into two storage folders
 * and then works through the calls. For each call, call sends it either to a plug-in through
 * ScriptRuntime or to a public method by reflection; runLooper then drains the main looper until
 * callbacks go quiet, and the started activities are read off the shadow application. The printer
 * callback and runLooper share lastCallback, so each callback pushes the quiet window forward.
 * Objects for non-static methods are cached per class, so later calls in the same run reuse them.
 */
package com.solvavo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.solvavo.ffi.N_LocationSettings;
import com.solvavo.ffi.N_Settings;
import com.solvavo.ffi.N_androidHpub;
import com.solvavo.libintf.Library;
import com.solvavo.testing.ScriptRuntime;
import com.solvavo.vm.Function;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the app runtime's part for one run: starts KonyMain, places the files of -Dfiles where the
 * script's zips are found, makes each call of -Dcall (';' between calls) with its group of -Dargs
 * (';' between groups, ',' between arguments) and prints what comes back. Plug-ins are called by
 * namespace (Settings.navigateToSettings; androidHpub.unzipFile.unzip, a class's method, also gets
 * its instance first and a printing callback last); any other name is a public class the script
 * uses directly, made with the arguments of -Dnew when its method is not static.
 * Run: mvn -q test -Dtest=KonyAppExample -Dcall=... -Dargs=...
 */
@RunWith(RobolectricTestRunner.class)
public class KonyAppExample {
	/**
	 * A call's looper phase ends once no callback has arrived for 1.5 seconds, or after 30 seconds
	 * in total even if callbacks keep coming.
	 */
	private static final long QUIET_MS = 1500, LIMIT_MS = 30000;
	private final Map<String, Library> plugins = new HashMap<>();
	/**
	 * Holds one object per class, built on first need from the -Dnew arguments; every later
	 * non-static call on that class reuses it and its state.
	 */
	private final Map<Class<?>, Object> instances = new HashMap<>();
	/**
	 * Volatile, so a write from whatever thread runs the printer is seen by the runLooper loop.
	 */
	private volatile long lastCallback;
	/**
	 * Passed as the last argument of plug-in class methods and to any Function parameter of a
	 * reflected method; it records the time, prints the arguments and returns nothing.
	 */
	private final Function printer = args -> {
		lastCallback = System.currentTimeMillis();
		System.out.println("  callback: " + Arrays.deepToString(args));
		return null;
	};

	@Test
	public void run() throws Exception {
		for (Library plugin : new Library[] { new N_Settings(), new N_LocationSettings(), new N_androidHpub() }) {
			// Keyed by each plug-in's own namespace, which is matched against the first
			// dot-separated part of a call name.
			plugins.put(plugin.getNameSpace(), plugin);
		}
		ScriptRuntime.start();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File storage = Environment.getExternalStorageDirectory();
		// Each file is copied into both the public Downloads folder and the storage root,
		// replacing any earlier copy, and mkdirs creates the folders first. An empty -Dfiles gives
		// an empty list, so nothing is copied. A missing source file makes Files.copy throw, which
		// ends the test.
		for (String name : split(System.getProperty("files", ""), ",")) {
			File file = new File(name);
			for (File dir : new File[] { downloads, storage }) {
				dir.mkdirs();
				Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		List<String> calls = split(System.getProperty("call", ""), ";");
		// The limit of -1 keeps empty groups: -Dargs=';a' gives the groups '' and 'a', so the
		// first call gets no arguments and the second gets [a]. Calls past the last group also get
		// none.
		String[] groups = System.getProperty("args", "").split(";", -1);
		for (int i = 0; i < calls.size(); i++) {
			List<String> args = split(i < groups.length ? groups[i] : "", ",");
			System.out.println(calls.get(i) + " " + args);
			Object result = call(calls.get(i), args);
			// Array results, which is how plug-ins return, are printed element by element rather
			// than as an array reference.
			System.out.println("  returned: " + (result instanceof Object[] ? Arrays.deepToString((Object[]) result) : result));
			runLooper();
			// Takes each started activity off the shadow application's queue until it is empty, so
			// each call reports only the intents started since the previous drain.
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				System.out.println("  started activity: " + intent.getAction() + " " + intent.getExtras());
			}
		}
		// After all calls, lists every file left under Downloads and under two fixed folders of
		// the storage root; folders that do not exist print nothing.
		for (File dir : new File[] { downloads, new File(storage, "Acme"), new File(storage, "AcmeDocs") }) {
			list(dir);
		}
	}

	/**
	 * A name whose first part is a registered namespace goes to the plug-in; any other name is
	 * split at its last dot into a class name and a method name. For example,
	 * 'androidHpub.unzipFile.unzip' with [book] calls the plug-in class unzipFile with (instance,
	 * 'book', printer).
	 */
	private Object call(String name, List<String> args) throws Exception {
		String[] parts = name.split("\\.");
		Library plugin = plugins.get(parts[0]);
		if (plugin != null) {
			List<Object> params = new ArrayList<>();
			if (parts.length == 3) {
				// A three-part name picks the class whose namespace equals the middle part; if no
				// class matches, get() throws NoSuchElementException.
				plugin = Arrays.stream(plugin.getClasses()).filter(c -> c.getNameSpace().equals(parts[1])).findFirst().get();
				// A fresh instance is made on every such call and passed as the first argument.
				params.add(plugin.createInstance(new Object[0]));
			}
			params.addAll(args);
			if (parts.length == 3) {
				params.add(printer);
			}
			// The last part is the method name, so a two-part name calls the namespace's own
			// method with only the string arguments.
			return ScriptRuntime.call(plugin, parts[parts.length - 1], params.toArray());
		}
		int dot = name.lastIndexOf('.');
		// A name with no dot makes substring throw before any class lookup.
		Class<?> type = Class.forName(name.substring(0, dot));
		// Takes the first public method with this name whose String and boolean parameters match
		// the argument count; Context and Function parameters are filled in by convert.
		Method method = (Method) fitting(type.getMethods(), name.substring(dot + 1), args.size());
		Object target = null;
		if (!Modifier.isStatic(method.getModifiers())) {
			target = instances.get(type);
			if (target == null) {
				List<String> newArgs = split(System.getProperty("new", ""), ",");
				// A null name matches any constructor, so the first public constructor whose
				// String and boolean parameters match the count of -Dnew values is used.
				Constructor<?> constructor = (Constructor<?>) fitting(type.getConstructors(), null, newArgs.size());
				target = constructor.newInstance(convert(constructor, newArgs));
				instances.put(type, target);
			}
		}
		return method.invoke(target, convert(method, args));
	}

	/** The method (or constructor, for a null name) whose String and boolean parameters take the arguments. */
	private static Executable fitting(Executable[] candidates, String name, int argCount) {
		for (Executable candidate : candidates) {
			// Only String and boolean parameters count toward the arguments, so (Context, String,
			// Function) takes 1.
			long taking = Arrays.stream(candidate.getParameterTypes()).filter(p -> p == String.class || p == boolean.class).count();
			if ((name == null || candidate.getName().equals(name)) && taking == argCount) {
				return candidate;
			}
		}
		// When nothing matches, this fails the run and names the method and the count it looked
		// for.
		throw new IllegalArgumentException("no " + name + " taking " + argCount + " arguments");
	}

	/**
	 * Fills the parameters in declaration order: Function gets the printer, Context gets the
	 * application, and every other parameter takes the next string. For example, (Context, String,
	 * boolean) with [x, true] gives (application, 'x', true).
	 */
	private Object[] convert(Executable executable, List<String> args) {
		Iterator<String> next = args.iterator();
		Class<?>[] types = executable.getParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			if (types[i] == Function.class) {
				values[i] = printer;
			} else if (types[i] == Context.class) {
				values[i] = RuntimeEnvironment.getApplication();
			} else if (types[i] == boolean.class) {
				// Any text other than 'true', in any letter case, gives false.
				values[i] = Boolean.parseBoolean(next.next());
			} else {
				values[i] = next.next();
			}
		}
		return values;
	}

	/** Runs the main looper until no callback has come for a while. */
	private void runLooper() throws InterruptedException {
		long start = System.currentTimeMillis();
		// Because the quiet window starts now, a call that never calls back still waits the full
		// 1.5 seconds.
		lastCallback = start;
		while (System.currentTimeMillis() - lastCallback < QUIET_MS && System.currentTimeMillis() - start < LIMIT_MS) {
			ShadowLooper.idleMainLooper();
			// The short sleep gives other threads time to post to the looper between idles.
			Thread.sleep(20);
		}
	}

	/**
	 * Recurses through folders and prints each regular file with its absolute path and size in
	 * bytes.
	 */
	private static void list(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				list(child);
			}
		} else if (file.exists()) {
			System.out.println("file: " + file.getAbsolutePath() + " (" + file.length() + " bytes)");
		}
	}

	/**
	 * An empty text gives an empty list that can be modified, where String.split would give one
	 * empty element; a non-empty text gives a fixed-size list.
	 */
	private static List<String> split(String text, String separator) {
		return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split(separator));
	}
}
