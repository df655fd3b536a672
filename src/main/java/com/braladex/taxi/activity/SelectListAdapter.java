/*
 * Shows the service groups from TaxiApplication.orderState.serviceGroups as a checkbox list, with
 * an initial selection taken from readySelection. Each group becomes a SelectItem whose selected
 * flag is the only selection state; rows read it on bind and the checked-change listener writes it
 * back through the checkbox tag. getSelectedIds then returns the chosen group ids.
 */
package com.braladex.taxi.activity;

import app.core.RouteData;
import app.core.TaxiApplication;
import com.braladex.taxi.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

class SelectListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<SelectItem> items;

    /**
     * readySelection must not be null; its ids are put into a set. An empty set selects every
     * group: {} selects all, while {4} selects only the group with id 4. Ids that match no group
     * have no effect. A null serviceGroups leaves items empty.
     */
    SelectListAdapter(Activity a, int[] readySelection) {
        activity = a;

        items = new ArrayList<>();
        HashSet<Integer> readySet = new HashSet<Integer>();
        for (int i = 0; i < readySelection.length; i++) {
            readySet.add(readySelection[i]);
        }

        // Groups are listed in the stored serviceGroups order, without sorting.
        Vector<RouteData> sortedGroups = TaxiApplication.orderState.serviceGroups;
        if (sortedGroups == null) {
            return;
        }
        for (RouteData t : sortedGroups) {
            SelectItem item = new SelectItem();
            item.id = t.routeId;
            item.name = t.routeName;
            item.selected = (readySet.isEmpty() || readySet.contains(t.routeId));

            items.add(item);
        }
    }

    /**
     * Returns selected ids in list order. For example, groups 1, 2 and 4 with 2 unchecked give {1,
     * 4}; if all are unchecked the result is an empty array.
     */
    public int[] getSelectedIds() {
        ArrayList<Integer> out = new ArrayList<>();
        for (SelectItem item : items) {
            if (item.selected) {
                out.add(item.id);
            }
        }
        int[] ids = new int[out.size()];
        for (int i = 0; i < out.size(); i++) {
            ids[i] = out.get(i).intValue();
        }
        return ids;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SelectViewHolder holder;
        if (null == convertView) {
            convertView = activity.getLayoutInflater().inflate(R.layout.groupSelectItem, null);
            holder = new SelectViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.groupCheckBox);
            holder.nameView = (TextView) convertView.findViewById(R.id.groupName);
            convertView.setTag(holder);

            // This listener is attached once per inflated row. It reads the SelectItem from the
            // tag, so it updates the item the row is bound to at the time.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SelectItem group = (SelectItem) buttonView.getTag();
                    group.selected = isChecked;
                }
            });
        } else {
            holder = (SelectViewHolder) convertView.getTag();
        }
        SelectItem item = items.get(position);
        holder.nameView.setText(item.name);
        // The tag is set before setChecked because setChecked fires the listener. Otherwise a
        // recycled row would overwrite its previous item's selection.
        holder.checkBox.setTag(item);
        holder.checkBox.setChecked(item.selected);

        return convertView;
    }

    public class SelectItem {
        int id;
        String name;
        boolean selected;
    }

    static class SelectViewHolder {
        CheckBox checkBox;
        TextView nameView;
    }
}
