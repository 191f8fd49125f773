package net.ixletro.android.taskerm;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/** Local date and time in the app's text form: the locale's short date, then "HH.mm". */
public class CalendarHelper {

    public static Calendar calendarForMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static String formatLocalDate(Context context, Calendar c) {
        return DateFormat.getDateFormat(context).format(c.getTime());
    }

    public static String formatTimeHm(Calendar c) {
        return String.format(Locale.US, "%02d.%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Reads "date HH.mm" (or a date alone, at midnight); null when it is not in that form. */
    public static Calendar parseDateTime(Context context, String text) {
        String date = text.trim();
        int hour = 0;
        int minute = 0;
        int space = date.lastIndexOf(' ');
        if (space != -1 && date.substring(space + 1).matches("\\d{1,2}[.:]\\d{2}")) {
            String[] hm = date.substring(space + 1).split("[.:]");
            hour = Integer.parseInt(hm[0]);
            minute = Integer.parseInt(hm[1]);
            date = date.substring(0, space).trim();
        }
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(DateFormat.getDateFormat(context).parse(date));
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            return c;
        } catch (ParseException e) {
            return null;
        }
    }
}
