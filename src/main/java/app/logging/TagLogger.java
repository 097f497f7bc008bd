/*
 * Forwards each log call to android.util.Log at the matching level, after prefixing the caller's
 * tag with "_V_". Each level has a plain form and a Throwable form, and each returns the int that
 * the Log call returns.
 */
package app.logging;

import android.util.Log;

public class TagLogger {
	
	public static int verbose(String tag, String msg) {
		return Log.v(withPrefix(tag), msg);
	}
	
	/**
	 * Concatenates with no separator, so tag "Net" becomes "_V_Net"; a null tag becomes "_V_null".
	 */
	private static String withPrefix(String tag) {
		return "_V_" + tag;
	}

	public static int info(String tag, String msg) {
		return Log.i(withPrefix(tag), msg);
	}

	public static int error(String tag, String msg) {
		return Log.e(withPrefix(tag), msg);
	}

	public static int debug(String tag, String msg) {
		return Log.d(withPrefix(tag), msg);
	}

	public static int warning(String tag, String msg) {
		return Log.w(withPrefix(tag), msg);
	}
	
	/**
	 * Passes the throwable on to Log, which appends its stack trace after the message.
	 */
	public static int verbose(String tag, String msg, Throwable throwable) {
		return Log.v(withPrefix(tag), msg, throwable);
	}
	
	public static int info(String tag, String msg, Throwable throwable) {
		return Log.i(withPrefix(tag), msg, throwable);
	}
	
	public static int error(String tag, String msg, Throwable throwable) {
		return Log.e(withPrefix(tag), msg, throwable);
	}
	
	public static int debug(String tag, String msg, Throwable throwable) {
		return Log.d(withPrefix(tag), msg, throwable);
	}
	
	public static int warning(String tag, String msg, Throwable throwable) {
		return Log.w(withPrefix(tag), msg, throwable);
	}
}
