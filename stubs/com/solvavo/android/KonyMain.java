/*
 * Stand-in for the app runtime's main activity (the runtime is the host program that loads these
 * plug-ins and is not part of this project). It only records the contexts the plug-ins ask for.
 */
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class KonyMain extends Activity {
	private static KonyMain actContext;
	private static Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actContext = this;
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static KonyMain getActContext() {
		return actContext;
	}
}
