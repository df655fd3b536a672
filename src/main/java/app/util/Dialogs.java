/*
 * Sends the app's log lines to the Android log and its messages to the user. Every log method ends
 * in writeEntry; short messages and errors go through TaxiApplication.showMessage; the many dialog
 * methods reduce to two builders, showDialog with a single OK button and show with two buttons.
 * build sets the shared title and message, and click turns a Runnable that may be null into a
 * button listener.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;

import app.core.TaxiApplication;

/**
 * The app's message boxes, toasts and its own log. A dialog button runs its Runnable (null: just
 * closes); toasts go through TaxiApplication so they may come from any thread.
 */
public class Dialogs {

    public static boolean needsWriteStorage = false;

    public static void writeEntry(String level, String line) {
        // Every level is written at Android's INFO priority under the tag "Taxi"; the level
        // appears only as the text before the tab.
        Log.println(Log.INFO, "Taxi", level + "\t" + line);
    }

    public static void log(String message) {
        writeEntry("DEBUG", message);
    }

    public static void logMessage(String message) {
        writeEntry("INFO", message);
    }

    public static void logWarning(String message) {
        writeEntry("WARNING", message);
    }

    public static void logError(String message) {
        writeEntry("ERROR", message);
    }

    /**
     * Only the exception's toString is logged; logException writes the full stack trace.
     */
    public static void logError(Exception e) {
        writeEntry("ERROR", String.valueOf(e));
    }

    public static void logException(Exception e) {
        writeEntry("ERROR", Log.getStackTraceString(e));
    }

    public static void handleException(Exception e) {
        // Logs the whole stack trace but shows the user only the message.
        logException(e);
        showError(e);
    }

    public static void handleError(Exception e) {
        handleException(e);
    }

    /**
     * Shows nothing: the message only goes to the log at DEBUG.
     */
    public static void show(String message) {
        log(message);
    }

    public static void showMessage(String message) {
        TaxiApplication.showMessage(message);
    }

    public static void showError(String message) {
        TaxiApplication.showMessage(message);
    }

    public static void showError(Exception e) {
        // Falls back to toString when the exception has no message, so the user never sees "null".
        showError(e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public static void show(Context context, String title, String message) {
        showDialog(context, title, message, null);
    }

    public static void showAlert(Context context, String title, String message) {
        showDialog(context, title, message, null);
    }

    public static void showInfo(Context context, String title, String message, Runnable onOk) {
        showDialog(context, title, message, onOk);
    }

    public static void showNotice(Context context, String title, String message, Runnable onOk) {
        showDialog(context, title, message, onOk);
    }

    public static void showWarning(Context context, String title, String message, Runnable onOk) {
        showDialog(context, title, message, onOk);
    }

    public static void showMessage(Context context, String title, String message, Runnable onOk) {
        showDialog(context, title, message, onOk);
    }

    public static void showConfirmation(Context context, String title, String message, Runnable onOk) {
        showDialog(context, title, message, onOk);
    }

    /** One OK button; the dialog can't be dismissed without it, so onOk always runs. */
    public static void showDialog(Context context, String title, String message, Runnable onOk) {
        build(context, title, message).setCancelable(false).setPositiveButton("OK", click(onOk)).show();
    }

    public static void showConfirm(Context context, String title, String message, Runnable onYes, Runnable onNo) {
        show(context, title, message, "Да", "Нет", onYes, onNo);
    }

    public static void showConfirmDialog(Context context, String title, String message, Runnable onYes, Runnable onNo) {
        show(context, title, message, "Да", "Нет", onYes, onNo);
    }

    public static void showConfirm(Context context, String title, String message, String yes, String no, Runnable onYes, Runnable onNo) {
        show(context, title, message, yes, no, onYes, onNo);
    }

    public static void show(Context context, String title, String message, String yes, String no, Runnable onYes, Runnable onNo) {
        // This two-button dialog stays cancelable: closing it with back or an outside tap runs
        // neither onYes nor onNo.
        build(context, title, message).setPositiveButton(yes, click(onYes)).setNegativeButton(no, click(onNo)).show();
    }

    public static void showHtml(Context context, String title, String html) {
        // The HTML is always parsed here, unlike in build, and OK only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(Html.fromHtml(html)).setPositiveButton("OK", null);
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        builder.show();
    }

    private static AlertDialog.Builder build(Context context, String title, String message) {
        // The message is parsed as HTML only when it contains "<br/>"; otherwise it is shown as
        // plain text, tags included.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message != null && message.contains("<br/>") ? Html.fromHtml(message) : message);
        // An empty or null title leaves no title set.
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        return builder;
    }

    private static DialogInterface.OnClickListener click(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action != null)
                    action.run();
            }
        };
    }
}
