/*
 * Shows a month as a Monday-first grid of 42 days, with a row of localized weekday names, a month
 * and year title, and arrows that move the shown month. Every instance shares one static
 * currentDate, cut to midnight. Each change to it goes through updateView, which sets the title,
 * rebuilds the day list in DayAdapter and hides the next arrow from today's month on.
 * Event dates are kept as midnight calendars in a sorted set that the day adapter reads directly
 * to mark those cells and make them clickable. Only the shown date is carried through saved view
 * state, as milliseconds.
 */
package com.braladex.taxi.gui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braladex.taxi.R;
import app.download.DrawableCache;
import app.download.ThemeColorCache;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CalendarView extends LinearLayout {
    private View previousButton;
    private View nextButton;
    private TextView monthLabel;
    private RecyclerView weekdayHeader;
    private RecyclerView dayGrid;

    /**
     * Static, so every CalendarView in the process reads and moves the same date; it is created
     * only while still null, so a later view opens on whatever month an earlier one was left on.
     */
    private static Calendar currentDate;
    /**
     * LLLL is the standalone full month name, followed by the four-digit year, formatted with the
     * default locale.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL yyyy");
    /**
     * TreeSet orders and matches entries by Calendar.compareTo, that is by instant, so only dates
     * cut to midnight can match the grid days.
     */
    private Set<Calendar> eventDates = new TreeSet<>();

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Required for onSaveInstanceState and onRestoreInstanceState to be called at all; the
        // framework also only stores state for views that have an id.
        setSaveEnabled(true);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_calendar, this);

        previousButton = findViewById(R.id.view_calendar_previous_button);  // Arrow buttons
        nextButton = findViewById(R.id.view_calendar_next_button);
        monthLabel = findViewById(R.id.view_calendar_title_text);   // Title label
        weekdayHeader = findViewById(R.id.view_calendar_weekday_header);
        dayGrid = findViewById(R.id.view_calendar_day_grid);

        // Seven columns, one per weekday, in both grids so that header cells line up with day
        // cells.
        weekdayHeader.setLayoutManager(new GridLayoutManager(context, 7));
        weekdayHeader.setAdapter(new WeekdayAdapter());

        dayGrid.setLayoutManager(new GridLayoutManager(context, 7));
        dayGrid.setAdapter(new DayAdapter(context));

        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calendar.add keeps the day of month where it can and clamps it otherwise, e.g.
                // March 31 moved back one month becomes February 28 or 29.
                currentDate.add(Calendar.MONTH, -1);
                updateView();
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                currentDate.add(Calendar.MONTH, 1);
                updateView();
            }
        });

        // The shown date is cut to midnight; updateView compares only its month with today's.
        if (currentDate == null) {
            currentDate = Calendar.getInstance();
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
        }
        updateView();
    }

    private void updateView() {
        monthLabel.setText(monthFormat.format(currentDate.getTime()));

        DayAdapter dayAdapter = (DayAdapter)dayGrid.getAdapter();
        // Rebuilds the 42 days and stores the shown month, which onBindViewHolder reads for every
        // cell.
        dayAdapter.updateDays(currentDate);

        // Today at midnight; the next button is shown only while the displayed month is before
        // today's
        Calendar currentSystemCalendar = Calendar.getInstance();
        currentSystemCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentSystemCalendar.set(Calendar.MINUTE, 0);
        currentSystemCalendar.set(Calendar.SECOND, 0);
        currentSystemCalendar.set(Calendar.MILLISECOND, 0);
        // E.g. today is March 31: showing February 28 is an earlier month, so next stays visible;
        // one step forward gives March 28, the same month, so next is hidden and paging stops at
        // the current month.
        if (currentDate.get(Calendar.YEAR) * 12 + currentDate.get(Calendar.MONTH)
                < currentSystemCalendar.get(Calendar.YEAR) * 12 + currentSystemCalendar.get(Calendar.MONTH)) {
            nextButton.setVisibility(VISIBLE);
        } else {
            nextButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Takes epoch milliseconds and zeroes the time of day in the default time zone. Adding the
     * same day twice leaves one entry because the TreeSet sees equal instants. The adapter then
     * redraws every cell.
     */
    public void addEventDate(long longDate) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(longDate);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        eventDates.add(date);
        DayAdapter dayAdapter = (DayAdapter)dayGrid.getAdapter();
        // Passes the view's own set, so the view and adapter share one set object.
        dayAdapter.setEventDates(eventDates);
    }

    public interface OnDayClickListener {
        void onDayClick(Calendar date);
    }

    /**
     * The adapter keeps only a weak reference, so the caller must hold the listener elsewhere or
     * clicks stop arriving once it is collected.
     */
    public void setOnEventClickedListener(OnDayClickListener listener) {
        DayAdapter dayAdapter = (DayAdapter)dayGrid.getAdapter();
        dayAdapter.setOnDayClickListener(listener);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the shown date is saved; event dates and the click listener are not restored and
        // must be set again by the owner.
        ss.dateMillis = currentDate.getTimeInMillis();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Writes into the shared static calendar instead of replacing it, so every instance moves
        // to the restored month.
        currentDate.setTimeInMillis(ss.dateMillis);
        updateView();
    }

    private static class SavedState extends BaseSavedState {
        long dateMillis;    // Long variable of one of date from a month

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(dateMillis);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel wrote: superclass state first, then the long.
         */
        private SavedState(Parcel in) {
            super(in);
            this.dateMillis = in.readLong();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Keeps the caller's Calendar object itself and zeroes its time fields in place, so the
     * caller's object is changed and later arrow clicks keep moving it.
     */
    public void setCurrentDate(Calendar date) {
        currentDate = date;
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        updateView();
    }

    private static class WeekdayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private String weekdayName(int dayOfWeek) {
            // Position 0 is Monday
            // We need Localized short name of day
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONDAY is 2, hence the offset of two; %ta formats the abbreviated weekday
            // name for the default locale.
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek + 2);
            return String.format("%ta", calendar);
        }

        @Override
        public int getItemCount() {
            return 7;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.calendar_weekday, parent, false);
            return new WeekdayHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            WeekdayHolder weekdayHolder = (WeekdayHolder)holder;
            weekdayHolder.dayText.setText(weekdayName(position));
            weekdayHolder.dayText.setAlpha(0.9f);
        }

        private static class WeekdayHolder extends RecyclerView.ViewHolder {
            final TextView dayText;
            WeekdayHolder(View itemView) {
                super(itemView);
                dayText = itemView.findViewById(R.id.calendar_day_text);
            }
        }
    }

    private static class DayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private Calendar displayedMonth;    // The month to display. We need it to define if current displayed is shown dates or from other month
        private List<Calendar> days;    // All days list. Size of this list must be equal or multiple to number of days in week
        private Set<Calendar> eventDates = new TreeSet<>(); // List of date as calendars with specified time = 0:00:00. Used for marking
        /**
         * Null until setOnDayClickListener is called; weak so that the adapter does not keep the
         * listener alive.
         */
        private WeakReference<OnDayClickListener> listener = null;

        DayAdapter(Context context) {
            this.context = context;
        }

        /**
         * Resolves the attribute through the context's theme, following references, and returns
         * the raw data field, which holds the color value for color attributes.
         */
        private int resolveThemeColor(int id) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(id, typedValue, true);
            return typedValue.data;
        }

        @Override
        public int getItemCount() {
            // Zero before the first updateDays call, while days is still null.
            return days == null ? 0 : days.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.calendar_day, parent, false);
            return new DayHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DayHolder dayHolder = (DayHolder)holder;
            final Calendar day = days.get(position);
            int dayNumber = day.get(Calendar.DAY_OF_MONTH);
            int month = day.get(Calendar.MONTH);

            // A match needs exactly equal instants, which holds because grid days and event dates
            // are both at midnight. Only the MONTH field is compared with the shown month; within
            // the 42-day window the neighbouring months never share it.
            if (eventDates.contains(day)) {
                if (month == displayedMonth.get(Calendar.MONTH)) {
                    dayHolder.dayText.setTextColor(resolveThemeColor(R.attr.colorCellItem_1_EventDate));
                    dayHolder.dayText.setBackground(DrawableCache.getTintedDrawable(R.drawable.calendar_bold, ThemeColorCache.getCachedThemeColor(R.attr.colorCenterActivateImage)));
                } else {
                    dayHolder.dayText.setTextColor(resolveThemeColor(R.attr.colorCellItem_1_EventDate_notCurrentMonth));
                    dayHolder.dayText.setBackground(DrawableCache.getTintedDrawable(R.drawable.calendar_bold, ThemeColorCache.getCachedThemeColor(R.attr.colorCenterActivateImageInactive)));
                }
                // A click passes the bound Calendar itself; an unset or collected listener makes
                // the click do nothing.
                dayHolder.dayText.setClickable(true);
                dayHolder.dayText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            OnDayClickListener listenerNow = listener.get();
                            if (listenerNow != null) {
                                listenerNow.onDayClick(day);
                            }
                        }
                    }
                });
            } else {
                if (month == displayedMonth.get(Calendar.MONTH)) {
                    dayHolder.dayText.setTextColor(resolveThemeColor(R.attr.colorCellItem_0_RegularDate));
                } else {
                    dayHolder.dayText.setTextColor(resolveThemeColor(R.attr.colorCellItem_0_RegularDate_notCurrentMonth));
                }
                // Recycled holders can still carry the event look from an earlier bind, so the
                // background and clickability are reset here.
                dayHolder.dayText.setBackground(null);
                dayHolder.dayText.setClickable(false);
            }
            dayHolder.dayText.setAlpha(1.0f);
            dayHolder.dayText.setText(String.format("%d", dayNumber));
        }

        /**
         * Sets a list of date to be marked as days with events
         *
         * Note, that time must be omitted in calendar object
         * @param eventDates event marked calendar objects with specified time 0:00:00.000
         */
        void setEventDates(Set<Calendar> eventDates) {
            // Keeps the given set by reference, so later additions by the view appear on the next
            // rebind.
            this.eventDates = eventDates;
            notifyDataSetChanged();
        }

        private static class DayHolder extends RecyclerView.ViewHolder {
            final TextView dayText;
            DayHolder(View itemView) {
                super(itemView);
                dayText = itemView.findViewById(R.id.calendar_day_text);
            }
        }

        /**
         * The listener is kept only as a weak reference
         * @param listener new listener
         */
        void setOnDayClickListener(OnDayClickListener listener) {
            this.listener = new WeakReference<>(listener);
        }

        /**
         * Sets current month
         * Updates list of days to be displayed
         * @param month - month to display
         */
        void updateDays(Calendar month) {
            // Cloned so that later moves of the shared currentDate do not change which month
            // counts as current until the next call.
            displayedMonth = (Calendar) month.clone();
            this.days = new ArrayList<>();

            // Day iterator
            Calendar currentDay = (Calendar) month.clone();
            currentDay.set(Calendar.HOUR_OF_DAY, 0);
            currentDay.set(Calendar.MINUTE, 0);
            currentDay.set(Calendar.SECOND, 0);
            currentDay.set(Calendar.MILLISECOND, 0);

            currentDay.set(Calendar.DAY_OF_MONTH, 1);
            // Converts to days since Monday: Monday gives 0, Wednesday 2, and Sunday 1 - 2 = -1,
            // wrapped to 6.
            int dayOfWeek = currentDay.get(Calendar.DAY_OF_WEEK) - 2;   // Monday - means begin of week!
            if (dayOfWeek < 0) {
                dayOfWeek += 7;
            }
            // E.g. if the first falls on a Sunday, the grid starts six days earlier, on the Monday
            // before it.
            currentDay.add(Calendar.DAY_OF_MONTH, -dayOfWeek);

            // Six weeks of seven days. The longest case, a 31-day month starting on Sunday, needs
            // 6 + 31 = 37 cells, so the whole month always fits and the rest is filled with days
            // of the next month.
            final int minSize = 42; // Minimal days count
            while (days.size() < minSize) {
                days.add((Calendar) currentDay.clone());
                currentDay.add(Calendar.DAY_OF_MONTH, 1);
            }
            notifyDataSetChanged();
        }
    }
}
