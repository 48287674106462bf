/*
 * Stand-in for the app runtime's script function: the callback that the script hands in.
 */
package com.solvavo.vm;

public interface Function {
	Object[] execute(Object[] args) throws Exception;
}
