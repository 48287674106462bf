package com.wellato.sso;

import com.wellato.logger.Constants.LogLevel;
import com.wellato.logger.Core.KonyNativeFacade;

/**
 * Logger that logs based on the set log level
 * 
 */

public class SSOLogger {
	final static String TAG = "SSOLogger";
	static KonyNativeFacade loggerObj = new KonyNativeFacade(TAG, null);

	static {
		loggerObj.setIndirectionLevel(1);
	}

	/**
	 * Sets the log level for SSO Logger
	 * 
	 * @param level
	 */
	public static void setLogLevel(LogLevel level) {
		KonyNativeFacade.setLogLevel(level);
	}
	/**
	 * Logs the debug messege
	 * 
	 * @param msg
	 */
	public static void logDebug(String msg) {
		loggerObj.logDebug(msg);
	}

	/**
	 * Logs the warning messege
	 * 
	 * @param msg
	 */
	public static void logWarning(String msg) {
		loggerObj.logWarning(msg);
	}

	/**
	 * Logs the error messege
	 * 
	 * @param msg
	 */
	public static void logError(String msg) {
		loggerObj.logError(msg);
	}

	/**
	 * Logs the fatal messege
	 * 
	 * @param msg
	 */
	public static void logFatal(String msg) {
		loggerObj.logFatal(msg);
	}

	/**
	 * Logs the info messege
	 * 
	 * @param msg
	 */
	public static void logInfo(String msg) {
		loggerObj.logInfo(msg);
	}


	/**
	 * Logs the trace messege
	 * 
	 * @param msg
	 */
	public static void logTrace(String msg) {
		loggerObj.logTrace(msg);
	}

}
