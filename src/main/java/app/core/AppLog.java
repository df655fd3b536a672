/*
 * Sends each message to the Android log at its level and mirrors it through Dialogs.writeEntry as
 * one tab-separated line of tag, message and exception message. The tag is the simple class name
 * of the context object, so callers pass any object only for its class name.
 */
package app.core;

import android.util.Log;

import app.util.Dialogs;

public class AppLog {

    private static void writeLog(String level, Object context, String message, Exception exception) {
        // With no exception the third field is an empty string, so the line still has three
        // tab-separated fields.
        Dialogs.writeEntry(level, String.format("%s\t%s\t%s", tagOf(context), message, exception == null ? "" : exception.getMessage()));
    }

    /**
     * A null context gives "<Unknown>". A Class object such as TaxiApplication.class gives
     * "Class", because getClass is taken of the object passed.
     */
    private static String tagOf(Object context) {
        if (context == null) {
            return "<Unknown>";
        }
        return context.getClass().getSimpleName();
    }

    public static void debug(Object context, String message) {
        Log.d(tagOf(context), message);
        writeLog("DEBUG", context, message, null);
    }

    /**
     * Only the array length reaches the log, never the bytes. A null array throws
     * NullPointerException.
     */
    public static void debugBytes(Object context, String message, byte[] data) {
        Log.d(tagOf(context), message + " size=" + data.length);
        writeLog("DEBUG", context, message + " size=" + data.length, null);
    }

    public static void error(Object context, String message) {
        Log.e(tagOf(context), message);
        writeLog("ERROR", context, message, null);
    }

    public static void errorWithException(Object context, String message, Exception error) {
        Log.e(tagOf(context), message + " Exception: " + error.getMessage());
        error.printStackTrace();
        writeLog("ERROR", context, message, error);
    }

    public static void info(Object context, String message) {
        Log.i(tagOf(context), message);
        writeLog("INFO", context, message, null);
    }

    public static void warning(Object context, String message) {
        Log.w(tagOf(context), message);
        writeLog("WARNING", context, message, null);
    }
}
