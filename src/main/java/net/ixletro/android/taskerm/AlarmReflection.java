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

    private static final Class<?>[][] BOXES = {
            {Integer.class, int.class}, {Long.class, long.class}, {Boolean.class, boolean.class},
            {Double.class, double.class}, {Float.class, float.class}, {Short.class, short.class},
            {Byte.class, byte.class}, {Character.class, char.class}, {Void.class, void.class}};

    /** The primitive type of a wrapper class (Integer gives int); any other class as it is. */
    public static Class<?> unwrap(Class<?> cls) {
        for (Class<?>[] box : BOXES) {
            if (box[0] == cls) {
                return box[1];
            }
        }
        return cls;
    }

    /** The wrapper class of a primitive type (int gives Integer); any other class as it is. */
    public static Class<?> wrap(Class<?> cls) {
        for (Class<?>[] box : BOXES) {
            if (box[1] == cls) {
                return box[0];
            }
        }
        return cls;
    }

    /** The public method with exactly these parameter types, or null. */
    public static Method findMethod(Class<?> cls, String name, Class<?>[] params) {
        try {
            return cls.getMethod(name, params);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * A method of the class or its superclasses, of any access, whose parameters accept these
     * types (a primitive and its wrapper count as one); null when there is none.
     */
    public static Method findMethodFallback(Class<?> cls, String name, Class<?>[] params) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(name) || types.length != params.length) {
                    continue;
                }
                boolean fits = true;
                for (int i = 0; i < types.length && fits; i++) {
                    fits = wrap(types[i]).isAssignableFrom(wrap(params[i]));
                }
                if (fits) {
                    return method;
                }
            }
        }
        return null;
    }
}
