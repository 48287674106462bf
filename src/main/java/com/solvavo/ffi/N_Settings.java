/*
 * Lets scripts launch the settings screen through SettingsNavigation with one method,
 * navigateToSettings, which is index 0 in both execute and methods. It takes no arguments and
 * returns nil with status 0.
 */
package com.solvavo.ffi;

import com.wellato.settings.SettingsNavigation;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.LuaNil;

public class N_Settings extends JSLibrary {
		String methods[] = {"navigateToSettings"};
		Library libs[] = null;
		public static final String navigateToSettings = "navigateToSettings";

		public N_Settings() {
				super();
		}
		public Library[] getClasses() {
				libs = new Library[0];
				return libs;
		}

		public String[] getMethods() {
				return methods;
		}

		public Object[] execute(int index, Object[] params) {
				int len = params.length;
				Object[] retVal = null;
				switch (index) {
				case 0:
						// Passing any argument returns status 100 with a message and launches
						// nothing; an index other than 0 returns null.
						if (len != 0) {
								Object[] ret = { new Double(100), "Invalid Params" };
								return ret;
						}
						retVal = navigateToSettings();
						break;
				}
				return retVal;
		}

		public final Object[] navigateToSettings() {
				SettingsNavigation.launchSettings();
				Object[] retVal = { LuaNil.nil, new Double(0) };
				return retVal;
		}

		public String getNameSpace() {
				return "Settings";
		}
}
