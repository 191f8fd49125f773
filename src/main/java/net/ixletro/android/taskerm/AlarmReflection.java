package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;

import java.lang.reflect.Method;
import java.util.Locale;

public class AlarmReflection {

    /**
     * Alarm-clock alarms (AlarmManager.setAlarmClock), which fire on time even when the device is
     * idle.
     */
    public static class Clock {

        private static Boolean available = null;

        public static synchronized boolean isAvailable() {
            if (available == null) {
                try {
                    Class<?> info = Class.forName("android.app.AlarmManager$AlarmClockInfo");
                    AlarmManager.class.getMethod("setAlarmClock", info, PendingIntent.class);
                    available = true;
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    available = false;
                }
            }
            return available;
        }
    }

    public static final LowerCaser lowerCaser = new LowerCaser();

    // Lower-casing that ignores the user's locale (String.toLowerCase(Locale.ROOT)).
    public static class LowerCaser {

        private Method method;

        LowerCaser() {
            try {
                method = String.class.getMethod("toLowerCase", Locale.class);
            } catch (NoSuchMethodException e) {
                method = null;
            }
        }

        public boolean isEnabled() {
            return method != null;
        }

        public String convert(String text) {
            try {
                return (String) method.invoke(text, Locale.ROOT);
            } catch (ReflectiveOperationException e) {
                return text.toLowerCase();
            }
        }
    }
}
