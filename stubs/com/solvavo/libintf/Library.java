/*
 * Stand-in for the app runtime's plug-in interface: what the runtime calls on a plug-in that it
 * finds by namespace.
 */
package com.solvavo.libintf;

public interface Library {
	String getNameSpace();

	String[] getMethods();

	Object[] execute(int index, Object[] params);

	Library[] getClasses();

	Object createInstance(Object[] params);
}
