/*
 * Maps an arg index to a RingtoneManager type, reads the title of a type's default sound, and
 * finds a sound's Uri by its exact title. Failures come back as "" or null, not as exceptions.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/** The device's ringtone, notification and alarm sounds, by title. */
public class RingtoneUtils {

    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    // Arg value 0 ringtone, 1 notification, 2 alarm.
    public static int getRingtoneType(int index) {
        // index must be 0, 1 or 2, in TYPES order. Any other value throws
        // ArrayIndexOutOfBoundsException.
        return TYPES[index];
    }

    // The title of the type's default sound, "" when there is none.
    public static String getDefaultTitle(Context context, int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // A null Uri means no default is set for the type, which gives "".
        Ringtone ringtone = (uri == null) ? null : RingtoneManager.getRingtone(context, uri);
        return (ringtone == null) ? "" : ringtone.getTitle(context);
    }

    // The sound of the type titled title, null when there is none.
    public static Uri getUri(Context context, int type, String title) {
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(type);
        try {
            Cursor c = manager.getCursor();
            // A null cursor ends the search at once with null.
            while (c != null && c.moveToNext()) {
                // The match is exact and case-sensitive, and the first match wins.
                if (title.equals(c.getString(RingtoneManager.TITLE_COLUMN_INDEX))) {
                    // The cursor's current position selects the sound, so the lookup must happen
                    // before the cursor moves on.
                    return manager.getRingtoneUri(c.getPosition());
                }
            }
        } catch (Exception e) {
            // A failed lookup is logged and ends in null, the same result as no match.
            TaskerLog.logWarning("RU", "ringtones of type " + type + ": " + e.getMessage());
        }
        return null;
    }
}
