/*
 * Formats messages with String.format and writes them to Android's log under one shared tag, at
 * debug or error level, with an optional throwable for debug.
 */
package unnamed;

import android.util.Log;

/** Logging with String.format messages under one tag. */
public class AppLog {
    private static final String TAG = "NcsMusic";

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void debug(Throwable e, String format, Object... args) {
        Log.d(TAG, String.format(format, args), e);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
