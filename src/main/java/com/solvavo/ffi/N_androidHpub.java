/*
 * Registers the androidHpub namespace, which has no methods of its own and exposes one nested
 * class, unzipFile. Scripts create an UnzipFile through createInstance, then call unzip with that
 * instance, a target path and an optional callback. The nested execute checks and unpacks the
 * arguments, and unzip passes them to UnzipFile.unzipFile.
 */
package com.solvavo.ffi;

import com.wellato.epub.unzipandroid.UnzipFile;
import com.solvavo.libintf.JSLibrary;
import com.solvavo.libintf.Library;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaNil;

public class N_androidHpub extends JSLibrary {
		String[] methods = new String[] {};
		Library[] libs = null;

		public N_androidHpub() {
				super();
		}

		public Library[] getClasses() {
				// Each call builds a new array and replaces libs.
				libs = new Library[1];
				libs[0] = new unzipFile();
				return libs;
		}

		public Object[] execute(int key, Object[] params) {
				// The methods list is empty, so there is no index to dispatch and this returns
				// null.
				return null;
		}

		public String[] getMethods() {
				return methods;
		}

		public String getNameSpace() {
				return "androidHpub";
		}

		class unzipFile extends JSLibrary {
				public static final String unzip = "unzip";

				String methods[] = { unzip };

				public Object createInstance(Object[] params) {
						return new UnzipFile();
				}

				public String[] getMethods() {
						return methods;
				}

				public Object[] execute(int index, Object[] params) {
						int len = params.length;
						Object[] retVal = null;
						switch (index) {
						case 0:
								// Expects the instance, the path and an optional callback, so one
								// or four arguments return status 100 with a message.
								if (len < 2 || len > 3) {
										Object[] ret = { new Double(100), "Invalid Params" };
										return ret;
								}
								String unzipPathStr;
								Function callbackFunction;
								// A nil or null path reaches unzipFile as null.
								if (params[1] != null && params[1] != LuaNil.nil) {
										unzipPathStr = (String) params[1];
								} else {
										unzipPathStr = null;
								}
								// the callback is optional
								if (len > 2 && params[2] != null && params[2] != LuaNil.nil) {
										callbackFunction = (Function) params[2];
								} else {
										callbackFunction = null;
								}
								retVal = unzip(params[0], unzipPathStr, callbackFunction);
								break;

						}

						return retVal;
				}

				public final Object[] unzip(Object connection, String unzipPathStr, Function callbackFunction) {
						// params[0] must be an object made by createInstance; anything else throws
						// ClassCastException here.
						UnzipFile conn = (UnzipFile) connection;
						conn.unzipFile(unzipPathStr, callbackFunction);
						Object[] ret = { LuaNil.nil, new Double(0) };
						return ret;
				}

				public String getNameSpace() {
						return "unzipFile";
				}

		}
}
