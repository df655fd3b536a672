/*
 * Date helpers for DriverIncomeActivity.
 */
package util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {}

    /** Midnight (00:00:00.000, local time zone) of the day that holds the given date. */
    public static Date startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
