/*
 * A settings entry holding a time of day as "H:mm" text (e.g. "19:00"), edited in a dialog with a
 * TimePicker. ThemeHelper reads the stored text through parseHour/parseMinute.
 */
package com.braladex.tools.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {
    private String time = "0:00";
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * Hour of a "H:mm" text; 0 when the text has no valid hour.
     */
    public static int parseHour(String time) {
        try {
            return Integer.parseInt(time.split(":")[0].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Minute of a "H:mm" text; 0 when the text has no valid minute.
     */
    public static int parseMinute(String time) {
        try {
            return Integer.parseInt(time.split(":")[1].trim());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setHour(parseHour(time));
        picker.setMinute(parseMinute(time));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) return;

        String value = picker.getHour() + ":" + String.format("%02d", picker.getMinute());
        if (callChangeListener(value)) {
            time = value;
            persistString(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            time = getPersistedString(defaultValue == null ? "0:00" : defaultValue.toString());
        } else {
            time = defaultValue == null ? "0:00" : defaultValue.toString();
            persistString(time);
        }
    }
}
