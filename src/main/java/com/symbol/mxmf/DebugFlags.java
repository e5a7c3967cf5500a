package com.symbol.mxmf;

import android.util.Log;

/**
 * The framework's log switches.
 */
public class DebugFlags {
    private static final String TAG = "MXMF";

    public static boolean verbose = false;
    public static boolean debug = false;
    public static boolean info = true;
    public static boolean error = true;

    /**
     * True when the device allows debug logging for the tag MXMF (log.tag.MXMF at DEBUG or
     * below); only then may a request's "Log.d" extra switch the flags.
     */
    public static boolean checkDebugFlags() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
