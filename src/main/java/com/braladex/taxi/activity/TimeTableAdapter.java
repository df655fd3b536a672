package com.braladex.taxi.activity;

import app.core.ParcelData;
import com.braladex.taxi.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The driver's timetable as a check-box list: a row is a period by name, checked while its count
 * is non-zero; checking sets the count to 1, unchecking to 0, in the rows given (saved as they
 * stand). The table's id is the server's; the rows need nothing from it.
 */
class TimeTableAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ParcelData> timeTable;

    TimeTableAdapter(Activity activity, ArrayList<ParcelData> timeTable, long tableId) {
        this.activity = activity;
        this.timeTable = timeTable;
    }

    @Override
    public int getCount() {
        return timeTable.size();
    }

    @Override
    public Object getItem(int i) {
        return timeTable.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.groupSelectItem, parent, false);
            ((CheckBox) convertView.findViewById(R.id.groupCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    ((ParcelData) button.getTag()).count = isChecked ? 1 : 0;
                }
            });
        }
        ParcelData item = timeTable.get(position);
        ((TextView) convertView.findViewById(R.id.groupName)).setText(item.name);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.groupCheckBox);
        // The tag goes first so the listener writes to the row now shown.
        checkBox.setTag(item);
        checkBox.setChecked(item.count != 0);
        return convertView;
    }
}
