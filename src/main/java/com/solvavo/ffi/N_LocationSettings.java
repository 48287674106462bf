/*
 * Lets scripts start the location settings activity through one method, open, which is index 0 in
 * both execute and methods. It takes no arguments and returns nil with status 0.
 */
package com.solvavo.ffi;

import com.wellato.location.StartLocationSettings;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaNil;

public class N_LocationSettings extends JSLibrary {
		String methods[] = {"open"};

		Library libs[] = null;
		public N_LocationSettings() {
				super();
		}
		public Library[] getClasses() {
				libs = new Library[0];
				return libs;
		}
		public Object[] execute(int index, Object[] params) {
				int len = params.length;
				Object[] retVal = null;
				switch (index) {
				case 0:
						// Passing any argument returns status 100 with a message and starts
						// nothing; an index other than 0 returns null.
						if (len != 0) {
								Object[] ret = { new Double(100), "Invalid Params" };
								return ret;
						}
						retVal = open();
						break;
				}

				return retVal;
		}
		public String[] getMethods() {
				return methods;
		}
		public static final String open = "open";

		public final Object[] open() {
				StartLocationSettings.startLocationActivity();
				Object[] retVal = { LuaNil.nil, new Double(0) };
				return retVal;
		}

		public String getNameSpace() {
				return "LocationSettings";
		}
}
