package it.selretor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Class Log.
 */
public final class Log {

	/** The Constant VERBOSE. */
	public static final int VERBOSE = android.util.Log.VERBOSE;
	
	/** The Constant DEBUG. */
	public static final int DEBUG = android.util.Log.DEBUG;
	
	/** The Constant INFO. */
	public static final int INFO = android.util.Log.INFO;
	
	/** The Constant WARN. */
	public static final int WARN = android.util.Log.WARN;
	
	/** The Constant ERROR. */
	public static final int ERROR = android.util.Log.ERROR;
	
	/** The Constant DEFAULT_TAG. */
	private static final String DEFAULT_TAG = "App";

	/** The Constant DEFAULT_LOG_LEVEL. */
	private static final int DEFAULT_LOG_LEVEL = INFO;

	/** The m tag. */
	private static String mTag = DEFAULT_TAG;

	/** The m log level. */
	private static int mLogLevel = DEFAULT_LOG_LEVEL;

	/** The m shared prefs. */
	private static SharedPreferences mSharedPrefs = null;

	/**
	 * Initializes the log.
	 *
	 * @param context the context
	 * @param tag the tag
	 */
	public static void init(Context context, String tag) {
		// Save the shared preferences
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Save the tag
		mTag = tag;
	}
	
	/**
	 * Gets the log level.
	 *
	 * @return the log level
	 */
	public static int getLogLevel() {
		return mLogLevel;
	}	

	/**
	 * Sets the log level.
	 *
	 * @param logLevel the new log level
	 */
	public static void setLogLevel(int logLevel) {
		mLogLevel = logLevel;
	}

	/**
	 * Checks if the given level is logged with the current log level.
	 */
	public static boolean isLoggable(int level) {
		// Android levels grow with severity, from VERBOSE 2 to ERROR 6, so a level is logged when
		// it is at or above mLogLevel. At INFO, dd is dropped and ww kept.
		return mLogLevel <= level;
	}

	/**
	 * Logs an error.
	 *
	 * @param msg the msg
	 */
	public static void e(String msg) {
		// Single-letter methods print whatever mLogLevel is; only the doubled ones filter.
		android.util.Log.println(ERROR, mTag, msg);
	}

	/**
	 * Logs an error.
	 *
	 * @param msg the message
	 * @param t the error
	 */
	public static void e(String msg, Throwable t) {
		// The throwable's message is appended with no separator; a null message appends "null".
		android.util.Log.println(ERROR, mTag, msg + t.getMessage());
	}

	/**
	 * Logs a warning.
	 *
	 * @param msg the msg
	 */
	public static void w(String msg) {
		android.util.Log.println(WARN, mTag, msg);
	}

	/**
	 * Logs an info.
	 *
	 * @param msg the msg
	 */
	public static void i(String msg) {
		android.util.Log.println(INFO, mTag, msg);
	}

	/**
	 * Logs a debug msg.
	 *
	 * @param msg the msg
	 */
	public static void d(String msg) {
		android.util.Log.println(DEBUG, mTag, msg);
	}

	/**
	 * Logs a verbose msg.
	 *
	 * @param msg the msg
	 */
	public static void v(String msg) {
		android.util.Log.println(VERBOSE, mTag, msg);
	}

	/**
	 * Logs an error if log level allows.
	 *
	 * @param msg the message
	 */
	public static void ee(String msg) {
		if (Log.mLogLevel <= ERROR) {
			android.util.Log.println(ERROR, mTag, msg);
		}
	}

	/**
	 * Logs an error if log level allows.
	 *
	 * @param msg the message
	 * @param t the error
	 */
	public static void ee(String msg, Throwable t) {
		if (Log.mLogLevel <= ERROR) {
			android.util.Log.println(ERROR, mTag, msg + t.getMessage());
		}
	}

	/**
	 * Logs a warning if log level allows.
	 *
	 * @param msg the message
	 */
	public static void ww(String msg) {
		if (Log.mLogLevel <= WARN) {
			android.util.Log.println(WARN, mTag, msg);
		}
	}

	/**
	 * Logs an info if log level allows.
	 *
	 * @param msg the message
	 */
	public static void ii(String msg) {
		if (Log.mLogLevel <= INFO) {
			android.util.Log.println(INFO, mTag, msg);
		}
	}

	/**
	 * Logs a debug msg if log level allows.
	 *
	 * @param msg the message
	 */
	public static void dd(String msg) {
		if (Log.mLogLevel <= DEBUG) {
			android.util.Log.println(DEBUG, mTag, msg);
		}
	}

	/**
	 * Logs a verbose msg if log level allows.
	 *
	 * @param msg the message
	 */
	public static void vv(String msg) {
		if (Log.mLogLevel <= VERBOSE) {
			// At the default INFO level this is dropped unless setLogLevel(VERBOSE) was called.
			android.util.Log.println(VERBOSE, mTag, msg);
		}
	}

	/**
	 * Logs a throwable.
	 *
	 * @param t the throwable
	 */
	public static void t(Throwable t) {
		android.util.Log.println(ERROR, mTag, android.util.Log.getStackTraceString(t));
	}

	/**
	 * Logs a throwable if log level allows.
	 *
	 * @param t the throwable
	 */
	public static void tt(Throwable t) {
		if (Log.mLogLevel <= ERROR) {
			android.util.Log.println(ERROR, mTag, android.util.Log.getStackTraceString(t));
		}
	}

	/**
	 * Log level to string
	 *
	 * @param logLevel the log level
	 * @return the string
	 */
	public static String logLevelToString(int logLevel) {
		switch (logLevel) {
		case VERBOSE: return "Verbose";
		case DEBUG: return "Debug";
		case INFO: return "Info";
		case WARN: return "Warning";
		case ERROR: return "Error";
		// Any other value, such as ASSERT, maps to "?".
		default: return "?";
		}
	}

	/**
	 * The Class Prefs.
	 */
	public static class Prefs {
		
		/**
		 * Gets the log level.
		 *
		 * @return the log level
		 */
		public static int getLogLevel() {
			// Requires init first, since mSharedPrefs starts null. The level is stored as a
			// string, and reading it does not apply it; setLogLevel must be called for that.
			return Text.looseParseInt(mSharedPrefs.getString("logLevel", String.valueOf(DEFAULT_LOG_LEVEL)));
		}
	}
}
