package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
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

    public static final IconReflection icon = new IconReflection();
    public static final NotificationBuilderReflection notificationBuilder = new NotificationBuilderReflection();

    /** Icon objects (android.graphics.drawable.Icon, API 23). */
    public static class IconReflection {
        public boolean isAvailable() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        }

        public Icon createWithResource(String packageName, int resId) {
            return Icon.createWithResource(packageName, resId);
        }
    }

    /** The parts of Notification.Builder that came with later Android versions. */
    public static class NotificationBuilderReflection {
        public boolean hasIconObjects() {
            return icon.isAvailable();
        }

        public void setSmallIcon(Notification.Builder builder, Icon smallIcon) {
            builder.setSmallIcon(smallIcon);
        }

        public Notification build(Notification.Builder builder) {
            return builder.build();
        }

        public boolean hasActions() {
            return true;
        }

        @SuppressWarnings("deprecation")
        public void addAction(Notification.Builder builder, int iconId, CharSequence title, PendingIntent intent) {
            builder.addAction(iconId, title, intent);
        }

        public boolean hasPriority() {
            return true;
        }

        @SuppressWarnings("deprecation")
        public void setPriority(Notification.Builder builder, int priority) {
            builder.setPriority(priority);
        }
    }

    /** Text to speech listeners and limits. */
    public static class Tts {
        public static boolean hasMaxSpeechLength() {
            return true;
        }

        public static int getMaxSpeechLength() {
            return TextToSpeech.getMaxSpeechInputLength();
        }

        public static boolean hasProgressListener() {
            return true;
        }

        public static void setProgressListener(TextToSpeech tts, Object listener) {
            tts.setOnUtteranceProgressListener((UtteranceProgressListener) listener);
        }

        public static boolean hasCompletedListener() {
            return true;
        }

        @SuppressWarnings("deprecation")
        public static int setCompletedListener(TextToSpeech tts, Object listener) {
            return tts.setOnUtteranceCompletedListener((TextToSpeech.OnUtteranceCompletedListener) listener);
        }
    }

    /** The vibrate settings of AudioManager, gone from later Android versions. */
    @SuppressWarnings("deprecation")
    public static class VibrateReflection {
        public static boolean isAvailable() {
            return true;
        }

        public static int getVibrateSetting(AudioManager am, int type) {
            return am.getVibrateSetting(type);
        }

        public static boolean isSetterAvailable() {
            return true;
        }

        public static void setVibrateSetting(AudioManager am, int type, int setting) {
            am.setVibrateSetting(type, setting);
        }
    }

    public static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            TaskerLog.logWarning("AR", "no class " + name);
            return null;
        }
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>[] parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            TaskerLog.logWarning("AR", "no method " + name + " in " + cls.getName());
            return null;
        }
    }

    // The method's result, or null when it failed (logged with the caller's id).
    public static Object invoke(Method method, Object target, int callerId, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            TaskerLog.logErrorThrowable("AR", "invoke " + method.getName() + " (" + callerId + ")", e);
            return null;
        }
    }
}
