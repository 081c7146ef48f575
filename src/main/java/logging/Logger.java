/*
 * Logs only warnings, under one tag; the US locale keeps digits and decimals the same on every
 * device.
 */
package logging;

import android.util.Log;

import java.util.Locale;

/**
 * Writes the app's messages to the Android log.
 */
public class Logger {

	private static final String TAG = "PureHealthClubs";

	public static void warn(final String format, final Object... args) {
		Log.w(TAG, String.format(Locale.US, format, args));
	}
}
