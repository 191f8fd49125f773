package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import java.lang.reflect.Method;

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

    public static final DefaultSms defaultSms = new DefaultSms();

    /**
     * The user's default SMS app (Telephony.Sms.getDefaultSmsPackage, API 19).
     */
    public static class DefaultSms {

        private Method getPackage = null;
        private boolean looked = false;

        private synchronized Method method() {
            if (!looked) {
                looked = true;
                try {
                    getPackage = Class.forName("android.provider.Telephony$Sms").getMethod("getDefaultSmsPackage", Context.class);
                } catch (ClassNotFoundException | NoSuchMethodException e) {
                    getPackage = null;
                }
            }
            return getPackage;
        }

        public boolean isAvailable() {
            return method() != null;
        }

        public String getPackage(Context context) {
            try {
                return (String) method().invoke(null, context);
            } catch (Exception e) {
                TaskerLog.logWarning("AlarmReflection", "getDefaultSmsPackage: " + e);
                return null;
            }
        }
    }
}
