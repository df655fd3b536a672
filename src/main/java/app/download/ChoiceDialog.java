/*
 * Shows a titled list dialog and reports the tapped row's index to an ItemSelectListener. The
 * dialog is dismissed before the listener runs, and closing it without a choice calls nothing.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ChoiceDialog {

    public static void showItemsDialog(Activity activity, String title, String[] items, final ItemSelectListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onItemSelected(which);
            }
        });

        builder.show();
    }

}
