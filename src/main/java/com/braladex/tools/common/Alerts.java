// The messages and dialogs of the screens of the other program version: app.util.Dialogs under
// the name they use, plus the one call it lacks.
package com.braladex.tools.common;

import android.content.Context;

import app.util.Dialogs;

public class Alerts extends Dialogs {

    /** A short message (a toast), as Dialogs.showMessage shows it. */
    public static void showMessage(Context context, String message) {
        showMessage(message);
    }
}
