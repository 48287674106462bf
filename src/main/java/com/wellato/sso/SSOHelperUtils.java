/*
 * Stores each value as the whole content of an app-private file named by the key, and reads it
 * back as one string. Both methods return false or null for a null context or empty key. They let
 * I/O errors propagate to SSOHelper, which logs them.
 */
package com.wellato.sso;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Utils for Single Sign On
 * 
 */

class SSOHelperUtils {
	static boolean writeToFile(Context context, String key, String data) throws IOException, Exception {
		SSOLogger.logInfo("Writing to a file");
		if (isNullOrEmptyString(key) || context == null) {
			SSOLogger.logDebug("Key or context cannot be null");
			return false;
		}
		OutputStreamWriter writer = null;
		try {
			// MODE_PRIVATE replaces any existing content, so writing "" empties the stored token.
			writer = new OutputStreamWriter(context.openFileOutput(key, Context.MODE_PRIVATE));
			writer.write(data);
			// Flushed here so that a failed write is thrown, not only logged by the close below.
			writer.flush();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					SSOLogger.logError("Failed to close input stream reader: " + e.getMessage());
				} catch (Exception e) {
					SSOLogger.logError("Failed to close input stream reader: " + e.getMessage());
				}
			}
		}
		SSOLogger.logDebug("Writing to a file Successful");
		return true;
	}

	static String readFromFile(Context context, String key) throws IOException, Exception, FileNotFoundException {
		SSOLogger.logInfo("Reading from a file");
		if (context == null || isNullOrEmptyString(key)) {
			SSOLogger.logDebug("Key or context cannot be null");
			return null;
		}
		String ret = null;

		// openFileInput throws FileNotFoundException when nothing was saved under key.
		FileInputStream inputStream = context.openFileInput(key);

		if (inputStream != null) {
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();

			try {
				// readLine drops line breaks, so content "ab\ncd" comes back as "abcd", and an
				// empty file yields "".
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
			} finally {
				bufferedReader.close();
			}

			ret = stringBuilder.toString();
		}
		SSOLogger.logDebug("Reading from the file successful");
		return ret;
	}

	static boolean isNullOrEmptyString(String str) {
		return str == null || str.isEmpty();
	}

}
