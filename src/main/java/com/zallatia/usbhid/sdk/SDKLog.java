/*
 * Static logger that writes SDK messages to logcat and, while a file is open, to a timestamped
 * text file. Nothing is written anywhere unless setEnableVerbose(true) has been called; open and
 * close only control the file. Every public method is synchronized on the class, and the private
 * log helper is reached only from those methods, so one thread at a time uses the shared formatter
 * and writer.
 */
package com.zallatia.usbhid.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Generic Log class supporting logcat and file logging.
 */
public class SDKLog {
	private static final String LOGCAT_TAG = "IDTECH USB-HID SDK";

	private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	/**
	 * Indexed by Android log priority. Only INFO, WARN and ERROR have labels, and those are the
	 * only priorities log is called with.
	 */
	private static final String[] _levTable = new String[10];
	static {
		_levTable[Log.INFO] = " I";
		_levTable[Log.WARN] = " W";
		_levTable[Log.ERROR] = " E";
	}

	private static File _log_dir;
	private static File _log_fullPath;
	private static String _log_prefix;
	private static PrintWriter _writer;
	private static boolean _isVerbose;

	// ------------------------------------------------------------------------
	public static synchronized void setEnableVerbose(boolean enable) {
		_isVerbose = enable;
	}

	// ------------------------------------------------------------------------
	public static synchronized void open(File dir, String prefixFileName) {
		close();
		try {
			// The name is the prefix, then month.day_hour-minute-second, then .txt. Two opens
			// within the same second get the same name, and PrintWriter truncates that file.
			String stamp = new SimpleDateFormat("MM.dd_HH-mm-ss", Locale.US).format(new Date());
			File fullPath = new File(dir, prefixFileName + stamp + ".txt");
			_writer = new PrintWriter(fullPath);
			_log_dir = dir;
			_log_prefix = prefixFileName;
			_log_fullPath = fullPath;
		} catch (FileNotFoundException e) {
			Log.w(LOGCAT_TAG, "SDKLog: log file not opened: " + e);
		}
	}

	// ------------------------------------------------------------------------
	public static synchronized void close() {
		// Fields are reset only when a writer exists; after a failed open they are already null.
		if (_writer != null) {
			_writer.close();
			_writer = null;
			_log_dir = null;
			_log_prefix = null;
			_log_fullPath = null;
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Log file path.
	 *
	 * @return File path of the log file or null if disabled.
	 */
	public static synchronized File getPath() {
		return _log_fullPath;
	}

	// ------------------------------------------------------------------------
	/**
	 * Delete all Log files in the folder.
	 *
	 * @param dir       Full path.
	 * @param prefixFileName  Only delete the files with this prefix.
	 *
	 * @return Number of deleted files.
	 */
	public static synchronized int deleteLogs(File dir, String prefixFileName) {
		// listFiles returns null when dir is not a readable directory, and then nothing is
		// deleted.
		File[] files = dir.listFiles();
		if (files == null) {
			if (_isVerbose) Log.w(LOGCAT_TAG, "SDKLog: delete: invalid dir: " + dir);
			return 0;
		}

		boolean resetted = false;
		int deleteds = 0;
		for (File file : files) {
			if (file.getName().startsWith(prefixFileName)) {
				// The file is counted whether or not delete() succeeds, since its result is not
				// checked.
				file.delete();
				deleteds++;
				// File.equals compares path names, so this matches only when dir names the log's
				// directory the same way open did. With no open log, _log_fullPath is null and
				// never matches.
				if (file.equals(_log_fullPath)) {
					if (_isVerbose) Log.w(LOGCAT_TAG, "SDKLog: deleted currently opened log file. Recreating");
					resetted = true;
				}
			}
		}

		if (resetted) {
			// Reopens with the saved directory and prefix rather than the arguments, which starts
			// a fresh timestamped file.
			open(_log_dir, _log_prefix);
		}

		return deleteds;
	}

	// ------------------------------------------------------------------------
	public static synchronized void i(String tag, String message) {
		if (_isVerbose) {
			log(tag, message, null, Log.INFO);
		}
	}

	public static synchronized void w(String tag, String message) {
		if (_isVerbose) {
			log(tag, message, null, Log.WARN);
		}
	}

	public static synchronized void e(String tag, String message) {
		if (_isVerbose) {
			log(tag, message, null, Log.ERROR);
		}
	}

	public static synchronized void w(String tag, String message, Throwable t) {
		if (_isVerbose) {
			log(tag, message, t, Log.WARN);
		}
	}

	public static synchronized void e(String tag, String message, Throwable t) {
		if (_isVerbose) {
			log(tag, message, t, Log.ERROR);
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Internal log function
	 *
	 * @param tag     Logcat TAG
	 * @param message The log message
	 * @param throwable   The associated throwable to dump. (optional)
	 * @param priority     Log priority.
	 */
	private static void log(String tag, String message, Throwable throwable, int priority) {
		if (throwable == null) {
			Log.println(priority, LOGCAT_TAG, tag + ": " + message);
		} else {
			Log.println(priority, LOGCAT_TAG, tag + ": " + message + '\n' + Log.getStackTraceString(throwable));
		}

		// An INFO call writes a line of the form time, then " I |tag| message", then a stack trace
		// if there is a throwable.
		if (_writer != null) {
			_writer.append(_dateFormat.format(new Date()));
			_writer.append(_levTable[priority]);
			_writer.append(" |");
			_writer.append(tag);
			_writer.append("| ");
			_writer.append(message);
			_writer.append("\n");
			if (throwable != null) {
				throwable.printStackTrace(_writer);
			}
			// Flushed after every entry so the file is complete even if close is never called.
			_writer.flush();
		}
	}

}
