package com.weltavel.pos.pax.e500;

import android.util.Log;

/**
 * The library's log: while debug is on, each message goes to android.util.Log under its tag.
 */
public class TrnLog {
    private static boolean debug = false;

    public static void debug(boolean on) {
        debug = on;
    }

    public static void i(String tag, String msg) {
        if (debug)
            Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (debug)
            Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (debug)
            Log.e(tag, msg);
    }
}
