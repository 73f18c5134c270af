package com.syneno.tattoodesigns.core;

import android.content.Context;
import android.util.Log;

/**
 * Static log lines over android.util.Log. No method throws, so callers can log from any catch
 * block. Message lines (log, debug) follow the switch AppUtils.init sets; throwables are always
 * written.
 */
public class Logger {
    private static final String TAG = "Logger";
    static boolean enabled = true;

    private Logger() {
    }

    public static void log(String tag, String msg) {
        try {
            if (enabled) {
                Log.d(String.valueOf(tag), String.valueOf(msg));
            }
        } catch (Throwable ignored) {
        }
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void logException(Throwable e) {
        write(Log.ERROR, TAG, null, e);
    }

    public static void logError(Throwable e) {
        write(Log.ERROR, TAG, null, e);
    }

    /**
     * where names the step that failed, e.g. "SaveFilesTask".
     */
    public static void logError(Context context, String where, Throwable e) {
        write(Log.ERROR, TAG, where, e);
    }

    public static void logFailure(Context context, String where, Throwable e) {
        write(Log.ERROR, TAG, where, e);
    }

    public static void report(Throwable e) {
        write(Log.ERROR, TAG, null, e);
    }

    public static void printException(Throwable e) {
        write(Log.ERROR, TAG, null, e);
    }

    public static void error(Throwable e) {
        write(Log.ERROR, TAG, null, e);
    }

    public static void warn(Throwable e) {
        write(Log.WARN, TAG, null, e);
    }

    private static void write(int priority, String tag, String where, Throwable e) {
        try {
            String msg = (where != null ? where + ": " : "") + (e != null ? String.valueOf(e) : "null");
            Log.println(priority, tag, msg + (e != null ? "\n" + Log.getStackTraceString(e) : ""));
        } catch (Throwable ignored) {
        }
    }
}
