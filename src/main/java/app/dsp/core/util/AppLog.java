/*
 * Thin wrappers over android.util.Log: log at info level, debug at debug level.
 */
package app.dsp.core.util;

import android.util.Log;

public class AppLog {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
