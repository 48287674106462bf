/*
 * Stand-in for the app runtime's plug-in base class: a plug-in without classes has none, and one
 * without instances creates none.
 */
package com.solvavo.libintf;

public abstract class JSLibrary implements Library {
	public Library[] getClasses() {
		return new Library[0];
	}

	public Object createInstance(Object[] params) {
		return null;
	}
}
