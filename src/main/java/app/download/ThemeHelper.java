/*
 * Chooses the app's theme style and resolves colors from it. getThemeStyle uses a style named in
 * preferences or, when none is set, picks the day or night style from the current time and two
 * stored start times. applyTheme sets the chosen style on an activity. reapplyTheme sets it on the
 * application context after clearing the color and drawable caches, so cached values are resolved
 * again against the new theme.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.braladex.tools.common.TimePreference;

import com.braladex.taxi.R;
import app.base.AppContext;

import java.util.Calendar;

public class ThemeHelper {
    public static int resolveThemeColor(int colorId) {
        Context context = AppContext.get();
        try {
            int themeResId = getThemeStyle();
            // A style id of 0 means no preference style was found, so the theme declared for the
            // application in the manifest is used.
            if (themeResId == 0) themeResId = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.theme;

            TypedArray ta = context.getTheme().obtainStyledAttributes(themeResId, new int[] { colorId });
            // A missing attribute yields 0, the same value returned when any step throws.
            int color = ta.getColor(0, 0);
            ta.recycle();
            return color;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getThemeStyle() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.get());
        String styleName = prefs.getString("pref_key_theme", "");

        int themeId;

        if (!TextUtils.isEmpty(styleName)) {
            // getIdentifier returns 0 when no style named AppTheme.<name> exists.
            themeId = AppContext.get().getResources().getIdentifier("AppTheme." + styleName, "style", AppContext.get().getPackageName());

        } else {
            String timeToDayTheme = prefs.getString(AppContext.get().getString(R.string.DAY_MORNING_START), "8:00");
            String timeToNightTheme = prefs.getString(AppContext.get().getString(R.string.DAY_EVENING_START), "19:00");

            Calendar refDate = Calendar.getInstance();

            Calendar currentDate = Calendar.getInstance();
            currentDate.clear();
            currentDate.set(refDate.get(Calendar.YEAR), refDate.get(Calendar.MONTH), refDate.get(Calendar.DATE));

            Calendar dayBegDate = Calendar.getInstance();
            dayBegDate.set(Calendar.HOUR_OF_DAY, TimePreference.parseHour(timeToDayTheme));
            dayBegDate.set(Calendar.MINUTE, TimePreference.parseMinute(timeToDayTheme));
            dayBegDate.set(Calendar.SECOND, 0);
            dayBegDate.set(Calendar.MILLISECOND, 0);

            Calendar dayEndDate = Calendar.getInstance();
            dayEndDate.set(Calendar.HOUR_OF_DAY, TimePreference.parseHour(timeToNightTheme));
            dayEndDate.set(Calendar.MINUTE, TimePreference.parseMinute(timeToNightTheme));
            dayEndDate.set(Calendar.SECOND, 0);
            dayEndDate.set(Calendar.MILLISECOND, 0);

            // A window that crosses midnight, such as day from 22:00 to 06:00, has its end moved
            // to 06:00 the next day.
            if (dayEndDate.before(dayBegDate)) {
                dayEndDate.add(Calendar.DATE, 1);
            }

            // Before today's start time the window is moved back a day. With 08:00-19:00 at 07:00
            // it becomes yesterday's window, so 07:00 falls outside it and gives night. With
            // 22:00-06:00 at 03:00 it becomes 22:00 yesterday to 06:00 today, which gives day.
            if (refDate.before(dayBegDate)) {
                dayBegDate.add(Calendar.DATE, -1);
                dayEndDate.add(Calendar.DATE, -1);
            }

            boolean isDay = refDate.after(dayBegDate) && refDate.before(dayEndDate);
            themeId = isDay ? R.style.DAY : R.style.NIGHT;
        }
        return themeId;
    }

    public static int applyTheme(Activity activity) {
        if (activity == null) return 0;

        int themeId = getThemeStyle();
        if (themeId != 0) {
            activity.setTheme(themeId);
        }

        applyCompatTheme(activity);
        return themeId;
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private static void applyCompatTheme(Activity activity) {
    }

    public static void reapplyTheme() {
        ThemeColorCache.clearCache();
        DrawableCache.clearCaches();

        int themeId = getThemeStyle();
        if (themeId == 0) return;
        AppContext.get().setTheme(themeId);

    }
}
