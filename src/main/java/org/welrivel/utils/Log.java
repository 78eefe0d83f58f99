/*
 * Filters log lines by a shared minimum priority, prints the lines that pass to logcat and can
 * also append them to a file. All state is static, and init must run before file output can work:
 * until then logFile is null, and setUseFile(true) on its own writes nothing. Every level method
 * goes through one synchronized log method, so appends from several threads do not interleave.
 */
package org.welrivel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Log of the SIP layer: hands each line on to android.util.Log when its priority reaches the level
 * set (android.util.Log.VERBOSE to ERROR) and, with setUseFile(true), appends it to sip.log in the
 * app's files folder.
 */
public final class Log {
    /**
     * Lines below DEBUG, that is VERBOSE, are dropped until setLogLevel lowers this.
     */
    private static int logLevel = android.util.Log.DEBUG;
    private static boolean useFile = false;
    private static File logFile;

    private Log() {
    }

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "sip.log");
    }

    public static void setUseFile(boolean use) {
        useFile = use;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, String message, Throwable error) {
        log(android.util.Log.DEBUG, tag, message, error);
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message, null);
    }

    public static void w(String tag, String message, Throwable error) {
        log(android.util.Log.WARN, tag, message, error);
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable error) {
        log(android.util.Log.ERROR, tag, message, error);
    }

    private static synchronized void log(int priority, String tag, String message, Throwable error) {
        if (priority < logLevel) return;
        // String.valueOf turns a null message into "null", and a throwable's stack trace follows
        // on new lines.
        String text = String.valueOf(message) + (error != null ? "\n" + android.util.Log.getStackTraceString(error) : "");
        android.util.Log.println(priority, tag, text);
        if (useFile && logFile != null) {
            // The file is opened in append mode and closed again for every line.
            try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
                // The letter is picked by its offset from VERBOSE: WARN is three above VERBOSE,
                // which gives 'W'.
                out.println(new Date() + " " + "VDIWE".charAt(priority - android.util.Log.VERBOSE) + "/" + tag + ": " + text);
            } catch (IOException e) {
                // A write failure only warns in logcat, where the line was already printed above.
                android.util.Log.w("Log", "can't write " + logFile, e);
            }
        }
    }
}
