package com.wellato.logger;

public class Constants {

	/**
	 * Log levels, lowest first: a line is written when its level is at or above the level set.
	 */
	public enum LogLevel {
		TRACE, DEBUG, INFO, WARNING, ERROR, FATAL
	}
}
