/*
 * Wraps the calendar provider and the date handling that calendar actions use. insertEvent looks
 * up a calendar id, inserts an event row and then, using the new row's id, a reminder row. The
 * other methods convert between millisecond times, Calendar objects and the text form: the
 * locale's short date plus an HH.mm time. Failures while finding the calendar or inserting the
 * event are logged and returned as false or null.
 */
package net.ixletro.android.taskerm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.TimeZone;
import android.content.Context;
import android.text.format.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/** Writes events to the system calendar. */
public class CalendarHelper {

    private static final String TAG = "CalendarHelper";

    /**
     * Inserts an event from startS for durationS (seconds since the epoch) into the calendar
     * whose display name is calName, or the first calendar when calName is empty. With
     * addReminders the event gets an alert: at its start with remindAtStart, else at the
     * calendar's default time. False when there is no such calendar or the insert fails.
     */
    public static boolean insertEvent(ContentResolver cr, long startS, long durationS, String description, String title,
                                      String location, String calName, boolean addReminders, boolean remindAtStart) {
        Long calendarId = findCalendar(cr, calName);
        if (calendarId == null) {
            TaskerLog.logWarning(TAG, "no calendar " + calName);
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The provider works in milliseconds. Start 1000 with duration 3600 gives DTSTART 1000000
        // and DTEND 4600000.
        values.put(CalendarContract.Events.DTSTART, startS * 1000L);
        values.put(CalendarContract.Events.DTEND, (startS + durationS) * 1000L);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        // A timed event needs a time zone, and the device's current zone is used.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // Marks the event as having a reminder, matching the row inserted below.
        values.put(CalendarContract.Events.HAS_ALARM, addReminders ? 1 : 0);
        Uri event;
        try {
            event = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        } catch (RuntimeException e) {
            TaskerLog.logWarning(TAG, "insert: " + e);
            return false;
        }
        if (event == null) {
            return false;
        }
        if (addReminders) {
            ContentValues reminder = new ContentValues();
            // The returned event URI ends in the new row id, which links the reminder to the
            // event.
            reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(event.getLastPathSegment()));
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            reminder.put(CalendarContract.Reminders.MINUTES, remindAtStart ? 0 : CalendarContract.Reminders.MINUTES_DEFAULT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
        return true;
    }

    private static Long findCalendar(ContentResolver cr, String calName) {
        // With an empty name there is no filter, so the first calendar the provider returns is
        // used. Otherwise the display name must match exactly.
        String selection = TextUtils.isEmpty(calName) ? null : CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " = ?";
        String[] args = TextUtils.isEmpty(calName) ? null : new String[]{calName};
        try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, selection, args, null)) {
            // When several calendars share the name, only the first is used. The cursor is closed
            // by try-with-resources.
            return (c != null && c.moveToFirst()) ? c.getLong(0) : null;
        } catch (RuntimeException e) {
            TaskerLog.logWarning(TAG, "calendars: " + e);
            return null;
        }
    }

    public static Calendar calendarForMillis(long millis) {
        // The instance uses the default time zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static String formatLocalDate(Context context, Calendar c) {
        // Uses the short date pattern of the user's locale. parseDateTime reads back the same
        // format.
        return DateFormat.getDateFormat(context).format(c.getTime());
    }

    public static String formatTimeHm(Calendar c) {
        // Locale.US keeps the digits ASCII. 9:05 gives "09.05", a form that parseDateTime accepts.
        return String.format(Locale.US, "%02d.%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Reads "date HH.mm" (or a date alone, at midnight); null when it is not in that form. */
    public static Calendar parseDateTime(Context context, String text) {
        String date = text.trim();
        int hour = 0;
        int minute = 0;
        // A time, if present, is the last space-separated word. Text ending in " 9:05" or " 09.05"
        // gives hour 9 and minute 5, and the rest is parsed as the date. Without such a suffix the
        // whole text is the date, at 00:00.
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
            // Hour and minute overwrite whatever time the date parse produced. Seconds and
            // milliseconds come from the parsed date.
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            return c;
        } catch (ParseException e) {
            return null;
        }
    }
}
