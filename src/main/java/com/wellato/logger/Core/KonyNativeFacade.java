package com.wellato.logger.Core;

import android.util.Log;

import com.wellato.logger.Constants.LogLevel;

/**
 * Writes log lines to android.util.Log under a tag, dropping those below the level set for all
 * loggers. Each line names the calling method, found past the given number of wrapper frames.
 */
public class KonyNativeFacade {
	private static LogLevel logLevel = LogLevel.TRACE;
	private final String tag;
	private int indirectionLevel = 0;

	/**
	 * Nothing is configured through the second argument; its only caller passes null.
	 */
	public KonyNativeFacade(String tag, Object config) {
		this.tag = tag;
	}

	public static void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public void setIndirectionLevel(int indirectionLevel) {
		this.indirectionLevel = indirectionLevel;
	}

	public void logTrace(String msg) {
		log(LogLevel.TRACE, Log.VERBOSE, msg);
	}

	public void logDebug(String msg) {
		log(LogLevel.DEBUG, Log.DEBUG, msg);
	}

	public void logInfo(String msg) {
		log(LogLevel.INFO, Log.INFO, msg);
	}

	public void logWarning(String msg) {
		log(LogLevel.WARNING, Log.WARN, msg);
	}

	public void logError(String msg) {
		log(LogLevel.ERROR, Log.ERROR, msg);
	}

	public void logFatal(String msg) {
		log(LogLevel.FATAL, Log.ASSERT, msg);
	}

	private void log(LogLevel level, int priority, String msg) {
		if (level.compareTo(logLevel) < 0) {
			return;
		}
		// frames: getStackTrace, log, the logX method, then the wrappers, then the caller
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int callerIndex = 3 + indirectionLevel;
		String caller = callerIndex < stack.length
				? stack[callerIndex].getClassName() + "." + stack[callerIndex].getMethodName() + ": " : "";
		Log.println(priority, tag, caller + msg);
	}
}
