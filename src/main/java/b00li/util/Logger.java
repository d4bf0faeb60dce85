package b00li.util;

import android.util.Log;

/**
 * The app's log: every line goes to the Android log under one tag, at the level given
 * (Android's priorities: 2 verbose, 3 debug, 4 info, 5 warn, 6 error).
 */
public class Logger {
    private static String _tag = "b00li";

    public static void setTag(String tag) {
        _tag = tag;
    }

    public static void log(int level, String msg) {
        Log.println(level, _tag, msg);
    }
}
