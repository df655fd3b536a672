/*
 * Shows the order's additional services as a checkbox list built from
 * TaxiApplication.orderState.additionalServices. Each service becomes a ChoiceItem that starts
 * unchecked and stores its own checked flag, so the rows' views never hold that state. Recycled
 * rows are rebound through the checkbox tag, and the checked-change listener writes back into
 * whichever item the row currently shows. getCheckedIds then collects the chosen ids.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import com.braladex.taxi.R;
import kotlin.Pair;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

class ChoiceListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<ChoiceItem> items;

    /**
     * The service list is read once, here, into new ChoiceItem objects, so later changes to
     * additionalServices do not show. A null list leaves items empty, and getCount then returns 0.
     */
    ChoiceListAdapter(Activity a) {
        activity = a;

        items = new ArrayList<>();
        ArrayList<Pair<Integer, String>> additionalServices = TaxiApplication.orderState.additionalServices;
        if (additionalServices == null) {
            return;
        }
        for (Pair<Integer, String> t : additionalServices) {
            ChoiceItem item = new ChoiceItem();
            item.id = t.getFirst().intValue();
            item.name = t.getSecond();
            item.checked = false;
            items.add(item);
        }
    }

    /**
     * Returns the ids of checked items in list order. For example, services 3, 5 and 7 with the
     * first and last checked give {3, 7}; if none is checked the result is an empty array.
     */
    public int[] getCheckedIds() {
        ArrayList<Integer> out = new ArrayList<>();
        for (ChoiceItem item : items) {
            if (item.checked) {
                out.add(item.id);
            }
        }
        int[] ids = new int[out.size()];
        for (int i = 0; i < out.size(); i++) {
            ids[i] = out.get(i);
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ChoiceViewHolder holder;
        // Listeners are attached only when a row is first inflated. They read the ChoiceItem from
        // the checkbox tag, so a recycled row updates the item it is bound to now.
        if (null == view) {
            view = activity.getLayoutInflater().inflate(R.layout.serviceChoiceItem, null);
            holder = new ChoiceViewHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.serviceCheckBox);
            holder.nameView = (TextView) view.findViewById(R.id.serviceName);
            view.setTag(holder);

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ChoiceItem choice = (ChoiceItem) buttonView.getTag();
                    choice.checked = isChecked;
                }
            });
            // Tapping the name toggles the checkbox, which fires the checked-change listener and
            // so updates the item too.
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                }
            });
        } else {
            holder = (ChoiceViewHolder) view.getTag();
        }
        ChoiceItem item = items.get(i);
        holder.nameView.setText(item.name);
        // The tag must be set before setChecked, because setChecked fires the listener. With the
        // old tag still in place, a recycled row would write the new item's state into its
        // previous item.
        holder.checkBox.setTag(item);
        holder.checkBox.setChecked(item.checked);

        return view;
    }

    public class ChoiceItem {
        int id;
        String name;
        boolean checked;
    }

    static class ChoiceViewHolder {
        CheckBox checkBox;
        TextView nameView;
    }
}
