/*
 * Shows a list of route stops, reading each row from the StopItem list the caller passes in. The
 * list is kept by reference, so the caller's later changes to it are what getCount and getView
 * see. Each row is inflated anew and tagged with its StopItem.
 */
package com.braladex.taxi.activity;

import com.braladex.taxi.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StopListAdapter extends BaseAdapter {

    public static class StopItem {
        public int code;
        public String name, address;
        public boolean disabled, isAddStop;
    }

    ArrayList<StopItem> stops;
    final Activity activity;

    public StopListAdapter(Activity act, ArrayList<StopItem> items) {
        activity = act;
        stops = items;
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public Object getItem(int i) {
        return stops.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        StopItem si = stops.get(i);

        // convertView is ignored and a fresh view is built each time, so the disabled dimming
        // below never carries over to another item.
        view = activity.getLayoutInflater().inflate(R.layout.stopItem, null);
        TextView title = (TextView) view.findViewById(R.id.stopTitle);
        TextView nameView = (TextView) view.findViewById(R.id.stopName);
        TextView addressView = (TextView) view.findViewById(R.id.stopAddress);
        view.setTag(si);

        // The add-stop entry shows a fixed caption instead of its name. In both branches the name
        // and address views are hidden, so only the title is visible.
        if (si.isAddStop) {
            title.setText("Добавить остановку");
            nameView.setText(si.name);
            addressView.setText(si.address);
            nameView.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);

        } else {
            title.setText(si.name);
            nameView.setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
        }

        // A disabled stop's row is turned off and drawn at half opacity.
        if (si.disabled) {
            view.setEnabled(false);
            view.setAlpha(0.5f);
        }

        return view;
    }
}
