/*
 * Callback that receives the zero-based index of the row chosen in ChoiceDialog.
 */
package app.download;

public abstract class ItemSelectListener {
    public abstract void onItemSelected(int position);
}
