/*
 * Backs a list view with the caller's list of Item rows, held by reference rather than copied.
 * Each row is inflated from one layout, or a recycled row is reused, and shows the item's value
 * string in its label view.
 */
package com.braladex.taxi.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;

/**
 * Адаптер списка позиций.
 */
public class ItemListAdapter extends BaseAdapter {
    final Activity activity;
    final ArrayList<Item> items;

    public static class Item {
        public String label;
        public String value;
        public String code;
    }

    public ItemListAdapter(Context context, ArrayList<Item> items) {
        // The cast requires the context to be an Activity, or construction throws
        // ClassCastException; its layout inflater builds the rows in getView.
        activity = (Activity) context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Item item = items.get(i);
        // general ListView optimization code.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.itemLayout, null);
        }

        // A recycled convertView already holds the label view, so only its text is replaced.
        TextView textView = (TextView) convertView.findViewById(R.id.itemLabel);
        textView.setText(item.value);
        return convertView;
    }

}
