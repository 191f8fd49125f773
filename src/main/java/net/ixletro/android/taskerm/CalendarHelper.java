package net.ixletro.android.taskerm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.TimeZone;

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
        values.put(CalendarContract.Events.DTSTART, startS * 1000L);
        values.put(CalendarContract.Events.DTEND, (startS + durationS) * 1000L);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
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
            reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(event.getLastPathSegment()));
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            reminder.put(CalendarContract.Reminders.MINUTES, remindAtStart ? 0 : CalendarContract.Reminders.MINUTES_DEFAULT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
        return true;
    }

    private static Long findCalendar(ContentResolver cr, String calName) {
        String selection = TextUtils.isEmpty(calName) ? null : CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " = ?";
        String[] args = TextUtils.isEmpty(calName) ? null : new String[]{calName};
        try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, selection, args, null)) {
            return (c != null && c.moveToFirst()) ? c.getLong(0) : null;
        } catch (RuntimeException e) {
            TaskerLog.logWarning(TAG, "calendars: " + e);
            return null;
        }
    }
}
