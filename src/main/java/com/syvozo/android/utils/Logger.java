package com.syvozo.android.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.syvozo.android.TbxApplication;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utility class to write debug information in the log.
 */
public class Logger {
	/**
	 * kk is the hour from 1 to 24, so the midnight hour prints as 24.
	 */
	private static final String LOG_TIMESTAMP_FORMAT = "dd-MM-yyyy kk:mm:ss.SSS";
	/**
	 * Timestamp, thread id, level, tag and message. The trailing newline is needed because
	 * appendToFile adds none.
	 */
	private static final String LOG_MESSAGE_FORMAT = "%s [%d](%s) %s:%s\n";
	protected final static String TAG = "TBXLOGGER";
	
	public enum LogLevel {
		V, D, W, I, ERROR,
	};
	
	/**
	 * In bytes. It is checked only by cleanupLogFileIfRequired, never on each write.
	 */
	private static long MAX_LOG_FILE_SIZE = 1000000;
	
	private static boolean logDebugMessages = false;
	private static String LOG_FILENAME = "tbx.log";
	private static String LOG_ZIPPED_FILENAME = "log.zip";	
	/**
	 * Resolved once, when the class loads.
	 */
	private static String LOG_PATH = TbxApplication.getAppPath(null);
	
	/**
	 * Paired with MATCHES by index. For example, "password":"abc" is written as ***password***.
	 */
	private static final String[] PATTERNS = {
		"\"password\":\"[^\"]*\"",
		};
	
	// this defines what patterns to match
	// should always match the size of PATTERNS!!!
	private static final String[] MATCHES = {
		"password",
		};
	
	// enables or disables debug and verbose output to logcat
	public static void logDebugMessages(boolean doLog) {
        logDebugMessages = doLog;
	}

	/**
	 * Verbose and debug lines always reach the file. logDebugMessages only gates logcat.
	 */
	public static void v(String tag, String message) {
		if (logDebugMessages) {
			Log.v(tag, message);                                              
		}
		writeLogMessageToFile(LogLevel.V, tag, message, null);
	}

	public static void d(String tag, String message) {
		if (logDebugMessages) {
			Log.d(tag, message);
		}
		writeLogMessageToFile(LogLevel.D, tag, message, null);		
	}
	
	public static void i(String tag, String message) {
		Log.i(tag, message);
		writeLogMessageToFile(LogLevel.I, tag, message, null);
	}
	
	public static void w(String tag, String message) {
		Log.w(tag, message);
		writeLogMessageToFile(LogLevel.W, tag, message, null);
	}
	
	public static void e(String tag, String message) {
		Log.e(tag, message);
		writeLogMessageToFile(LogLevel.ERROR, tag, message, null);
	}
	
	public static void e(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
		writeLogMessageToFile(LogLevel.ERROR, tag, message, e);
	}
	
	// Constructs a log message
	private static String formatLogMessage(LogLevel level, String tag, String message, Throwable e) {
		String logMessage = message;
		
		if (e != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			logMessage = String.format("%s: %s\n%s", message, e.getMessage(), exceptionAsString);
		}
		// level.name() prints ERROR in full and the other levels as one letter.
		return String.format(LOG_MESSAGE_FORMAT, getFormattedTimeStamp(), Thread.currentThread().getId(), level.name(), tag, logMessage.toString() );
	}
	
	// Constructs the log message and adds it to the log file
	private static void writeLogMessageToFile(LogLevel level, String tag, String message, Throwable e) {
		String logMessage = formatLogMessage(level, tag, message, e);
		writeLogLineToFile(logMessage);
	}
	
	private static void writeLogLineToFile(final String line) {
		
		// Each line starts its own thread, so lines from close calls can land in the file out of
		// order.
		Runnable writeLine = new Runnable() {

			@Override
			public void run() {
				try {
					// Replacing sensitive data with stars
					boolean lineWritted = FileUtils.appendToFile(LOG_PATH, LOG_FILENAME, maskSensitiveData(line));
					if (!lineWritted) {
						// Masked again so the logcat copy holds no raw password either.
						Log.e(TAG, "Failed to add log line (" + maskSensitiveData(line) + ") to log file");
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error writting to log file", ex);
				}
			}
		};
		// The file write should happen in a background thread.
		(new Thread(writeLine, "WriteLineToLog")).start();
	}
	
	/**
	 * Removes the log file if it has exceeded the size limit
	 */
	public static void cleanupLogFileIfRequired() {
		// rotate the log file if needed
		long fileSize = getLogFile().length();
		// The file is deleted, not rotated, so its contents are lost. The next write recreates it,
		// starting with the marker line below.
		if(fileSize > MAX_LOG_FILE_SIZE) {
			deleteLogFile();
			i(TAG, "---------- OLD LOG FILE REMOVED @ " + new Date().toString() + " ----------");
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getFormattedTimeStamp() {
	  // SimpleDateFormat is not thread-safe and logging runs on many threads, so a formatter is
	  // created per call instead of shared.
	  SimpleDateFormat postFormater = new SimpleDateFormat(LOG_TIMESTAMP_FORMAT);
	  Date date = new Date(System.currentTimeMillis());
	  return postFormater.format(date);
	}
	
	/**
	 * Returns the log file to work with it
	 * 
	 * @return
	 */
	public static File getLogFile() {
		return FileUtils.getFile(LOG_PATH, LOG_FILENAME);
	}
	
	/**
	 * Zips the log file 
	 * 
	 * @return
	 */
	public static File getZippedLogFile() {
		// Overwrites log.zip in LOG_PATH on every call, and returns null if zipping fails.
		return FileUtils.getZippedFile(new File[] {getLogFile()}, LOG_PATH, LOG_ZIPPED_FILENAME);
	}
	
	/**
	 * Gets a base64 encoded version for the log file
	 * 
	 * @return
	 */
	public static String getLogFileAsBase64String() {
		return FileUtils.getBase64EncodedFile(getZippedLogFile());
	}
	
	/**
	 * Deletes the log file
	 * @return boolean 
	 */
	public static boolean deleteLogFile() {
		return FileUtils.removeFile(LOG_PATH, LOG_FILENAME);
	}
	
	/**
	 * Mask sensitive data with asterisks, based on the static arrays defined above.
	 * 
	 * @param line
	 * @return
	 */	
	private static String maskSensitiveData(String line) {
		for (int i=0; i < PATTERNS.length; i++) {
			// A case-sensitive plain substring check, so the regex runs only on lines that might
			// contain the key.
			if (line.indexOf(MATCHES[i]) >= 0)
				line = line.replaceAll(PATTERNS[i], "***" + MATCHES[i] + "***");
		}
		return line;
	}
}
