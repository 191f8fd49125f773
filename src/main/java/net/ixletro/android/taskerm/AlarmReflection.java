/*
 * Reaches Android platform features that some devices or API levels lack, mostly through Java
 * reflection, and reports whether each one is present. Each nested helper pairs an availability
 * check with calls that catch every failure and return a fallback value (false, null, -1, 4 or an
 * empty array). Callers are expected to test availability first and then call. Several helpers
 * (Clock, LowerCaser, DefaultSms) look up their reflective target once and reuse it. Most failures
 * are logged under the tag "AR" through TaskerLog.
 */
package net.ixletro.android.taskerm;

import android.app.AlarmManager;
import android.app.PendingIntent;

import java.lang.reflect.Method;
import java.util.Locale;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.app.Notification;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class AlarmReflection {

    /**
     * Alarm-clock alarms (AlarmManager.setAlarmClock), which fire on time even when the device is
     * idle.
     */
    public static class Clock {

        /**
         * Null means the lookup has not run yet, so the lookup happens only on the first
         * isAvailable call and its result is cached for the life of the process.
         */
        private static Boolean available = null;

        /**
         * Synchronized so that two threads calling this for the first time cannot both run the
         * lookup or read the field halfway through.
         */
        public static synchronized boolean isAvailable() {
            if (available == null) {
                try {
                    // The feature counts as present only if both the AlarmClockInfo class and
                    // setAlarmClock(AlarmClockInfo, PendingIntent) resolve; a failure at either
                    // step gives false.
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

        /**
         * Resolved once in the constructor; null when String has no toLowerCase(Locale) overload,
         * and isEnabled reports exactly that.
         */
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

        /**
         * Invokes toLowerCase(Locale.ROOT) through the cached Method. If the reflective call
         * throws a ReflectiveOperationException, it lowers the text with the default locale
         * instead, so the result can then depend on the device locale.
         */
        public String convert(String text) {
            try {
                return (String) method.invoke(text, Locale.ROOT);
            } catch (ReflectiveOperationException e) {
                return text.toLowerCase();
            }
        }
    }

    /**
     * Each row is a {wrapper, primitive} pair, so unwrap matches column 0 and returns column 1,
     * and wrap does the reverse. Void/void is included so return types map too.
     */
    private static final Class<?>[][] BOXES = {
            {Integer.class, int.class}, {Long.class, long.class}, {Boolean.class, boolean.class},
            {Double.class, double.class}, {Float.class, float.class}, {Short.class, short.class},
            {Byte.class, byte.class}, {Character.class, char.class}, {Void.class, void.class}};

    /** The primitive type of a wrapper class (Integer gives int); any other class as it is. */
    public static Class<?> unwrap(Class<?> cls) {
        // Linear scan by identity. For example, unwrap(Long.class) stops at the second row and
        // returns long.class, while unwrap(String.class) finds no row and returns String.class
        // unchanged.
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
        // Exact match only: getMethod finds public methods, including inherited ones, whose
        // parameter types equal params. An int parameter is not found by Integer.class here.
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
        // Walks from cls up through its superclasses only, and checks the subclass first, so an
        // override hides the method it overrides. Methods declared only in interfaces are not
        // visited.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            // getDeclaredMethods includes private and protected methods. The returned Method is
            // not made accessible here, so invoking a non-public one is left to the caller.
            for (Method method : c.getDeclaredMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals(name) || types.length != params.length) {
                    continue;
                }
                boolean fits = true;
                for (int i = 0; i < types.length && fits; i++) {
                    // Both sides are boxed before comparing, so primitives match by their wrappers
                    // and widening works through class assignability. For example, a parameter of
                    // type Number accepts params[i] = int.class, because wrap gives Integer and
                    // Number.isAssignableFrom(Integer) is true.
                    fits = wrap(types[i]).isAssignableFrom(wrap(params[i]));
                }
                // The first declared method that fits wins. When several overloads fit, which one
                // comes first depends on the order getDeclaredMethods returns them in.
                if (fits) {
                    return method;
                }
            }
        }
        return null;
    }

    // A public or hidden method of target's class, or null.
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Looks up a public method with exactly these types on the runtime class of target and
        // invokes it. Any lookup, access or invocation exception, and a NullPointerException for a
        // null target, goes to the caller, and every caller here catches Exception.
        Method m = target.getClass().getMethod(name, types);
        return m.invoke(target, args);
    }

    /**
     * The same exact, public-only lookup as call, reduced to a yes or no. It is used as the
     * availability test before call runs with the same name and types.
     */
    private static boolean hasMethod(Class<?> c, String name, Class<?>... types) {
        try {
            c.getMethod(name, types);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The Wi-Fi access point state, in the old numbering: 0 disabling, 1 disabled, 2 enabling,
     * 3 enabled, 4 failed. Newer platforms count from 10 and are mapped down.
     */
    public static class WifiAp {

        /**
         * True only when WifiManager exposes a public getWifiApState() with no parameters.
         */
        public static boolean haveApi() {
            return hasMethod(WifiManager.class, "getWifiApState");
        }

        public static int getApState(WifiManager wm) {
            try {
                int state = (Integer) call(wm, "getWifiApState", new Class<?>[0]);
                // Maps the newer numbering onto the old one, so 13 (enabled) becomes 3; values
                // below 10 pass through unchanged.
                return (state >= 10) ? state - 10 : state;
            } catch (Exception e) {
                TaskerLog.logWarning("AR", "getWifiApState: " + e);
                // On any failure the failed state 4 is reported, so callers see a valid state
                // value rather than an error.
                return 4;
            }
        }
    }

    /**
     * Tethering through ConnectivityManager's interface lists: an interface is tethered when its
     * name matches one of the platform's regexes for that kind.
     */
    public static class Tethering {

        private static ConnectivityManager cm(Context context) {
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // From API 30 tethering is a service of its own, which a device may lack.
        private static boolean hasService() {
            // Below API 30 the service check is skipped and the service is assumed present.
            if (android.os.Build.VERSION.SDK_INT < 30) {
                return true;
            }
            try {
                Class<?> sm = Class.forName("android.os.ServiceManager");
                // ServiceManager.checkService is static, hence the null target; a non-null binder
                // means the "tethering" service is registered. Any reflection failure counts as no
                // service.
                return sm.getMethod("checkService", String.class).invoke(null, "tethering") != null;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Calls a no-argument ConnectivityManager method that returns String[] by name. Missing
         * service, a null result and any failure all become an empty array, so callers can read
         * .length without a null check.
         */
        private static String[] strings(Context context, String method) {
            if (!hasService()) {
                return new String[0];
            }
            try {
                String[] r = (String[]) call(cm(context), method, new Class<?>[0]);
                return (r == null) ? new String[0] : r;
            } catch (Exception e) {
                TaskerLog.logWarning("AR", method + ": " + e);
                return new String[0];
            }
        }

        public static boolean isSupported(Context context) {
            if (!hasService()) {
                return false;
            }
            try {
                // Unboxes the reflective result. Any exception, including a failed cast, gives
                // false.
                return (Boolean) call(cm(context), "isTetheringSupported", new Class<?>[0]);
            } catch (Exception e) {
                return false;
            }
        }

        public static String[] getWifiRegexs(Context context) {
            return strings(context, "getTetherableWifiRegexs");
        }

        // The USB regexes as one alternation, or null when the platform lists none.
        public static String getUsbRegexs(Context context) {
            // An empty list maps to null rather than an empty string, so isUsbTetherSupported can
            // test for null.
            String[] r = strings(context, "getTetherableUsbRegexs");
            return (r.length == 0) ? null : Utils.join(r, "|");
        }

        public static String[] getTetheredIfaces(Context context) {
            return strings(context, "getTetheredIfaces");
        }

        public static String[] getTetherableIfaces(Context context) {
            return strings(context, "getTetherableIfaces");
        }

        public static boolean isWifiTetherSupported(Context context) {
            // Short-circuit order: the cheap API check runs first, so no ConnectivityManager calls
            // are made on platforms without getWifiApState.
            return WifiAp.haveApi() && isSupported(context) && getWifiRegexs(context).length > 0;
        }

        public static boolean isUsbTetherSupported(Context context) {
            return isSupported(context) && getUsbRegexs(context) != null;
        }
    }

    /**
     * The WiMAX service of devices that have one ("wimax"): states 0 disabling, 1 disabled,
     * 2 enabling, 3 enabled.
     */
    public static class WimaxReflection {

        /**
         * The service name is passed as a literal; on devices without it getSystemService gives
         * null, which isAvailable turns into false.
         */
        private static Object service(Context context) {
            return context.getSystemService("wimax");
        }

        public static boolean isAvailable(Context context) {
            return service(context) != null;
        }

        /**
         * Returns -1 outside the 0 to 3 range on failure, including when the service is missing,
         * because call then throws on the null target and the exception is caught.
         */
        public static int getState(Context context) {
            try {
                return (Integer) call(service(context), "getWimaxState", new Class<?>[0]);
            } catch (Exception e) {
                TaskerLog.logWarning("AR", "getWimaxState: " + e);
                return -1;
            }
        }

        public static void setEnabled(Context context, boolean enabled) {
            try {
                // The boolean is boxed into the varargs array and unboxed again by Method.invoke
                // to match the boolean.class parameter.
                call(service(context), "setWimaxEnabled", new Class<?>[]{boolean.class}, enabled);
            } catch (Exception e) {
                TaskerLog.logWarning("AR", "setWimaxEnabled: " + e);
            }
        }
    }

    // The radio switch some platforms keep on ConnectivityManager.
    public static class Connectivity {

        public static boolean isSupported() {
            // Tests for setRadio(int, boolean) with exactly those primitive parameter types, the
            // same signature setRadio below invokes.
            return hasMethod(ConnectivityManager.class, "setRadio", int.class, boolean.class);
        }

        public static boolean setRadio(ConnectivityManager cm, int networkType, boolean on) {
            try {
                // Returns the platform's own success flag; any exception is logged and reported as
                // false.
                return (Boolean) call(cm, "setRadio", new Class<?>[]{int.class, boolean.class}, networkType, on);
            } catch (Exception e) {
                TaskerLog.logWarning("AR", "setRadio: " + e);
                return false;
            }
        }
    }

    public static final IconReflection icon = new IconReflection();
    public static final NotificationBuilderReflection notificationBuilder = new NotificationBuilderReflection();

    /** Icon objects (android.graphics.drawable.Icon, API 23). */
    public static class IconReflection {
        public boolean isAvailable() {
            // VERSION_CODES.M is API 23, the level at which Icon was added.
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        }

        public Icon createWithResource(String packageName, int resId) {
            return Icon.createWithResource(packageName, resId);
        }
    }

    /** The parts of Notification.Builder that came with later Android versions. */
    public static class NotificationBuilderReflection {
        /**
         * Delegates to the shared icon helper, so icon objects and setSmallIcon(Icon) are reported
         * under the same API 23 rule.
         */
        public boolean hasIconObjects() {
            return icon.isAvailable();
        }

        public void setSmallIcon(Notification.Builder builder, Icon smallIcon) {
            builder.setSmallIcon(smallIcon);
        }

        public Notification build(Notification.Builder builder) {
            return builder.build();
        }

        /**
         * Always true: addAction is called directly on the builder, not looked up.
         */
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
        /**
         * Always true, like the other has-checks in Tts, because the methods below call
         * TextToSpeech directly.
         */
        public static boolean hasMaxSpeechLength() {
            return true;
        }

        public static int getMaxSpeechLength() {
            return TextToSpeech.getMaxSpeechInputLength();
        }

        public static boolean hasProgressListener() {
            return true;
        }

        /**
         * The listener is typed Object so callers need not name UtteranceProgressListener; passing
         * any other type throws ClassCastException.
         */
        public static void setProgressListener(TextToSpeech tts, Object listener) {
            tts.setOnUtteranceProgressListener((UtteranceProgressListener) listener);
        }

        public static boolean hasCompletedListener() {
            return true;
        }

        /**
         * Returns the status code from TextToSpeech. The listener must implement
         * OnUtteranceCompletedListener, or the cast throws.
         */
        @SuppressWarnings("deprecation")
        public static int setCompletedListener(TextToSpeech tts, Object listener) {
            return tts.setOnUtteranceCompletedListener((TextToSpeech.OnUtteranceCompletedListener) listener);
        }
    }

    /** The vibrate settings of AudioManager, gone from later Android versions. */
    @SuppressWarnings("deprecation")
    public static class VibrateReflection {
        /**
         * Always true; the getter and setter call AudioManager directly.
         */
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

    /**
     * Returns null for an unknown class after logging its name, so callers must check for null.
     */
    public static Class<?> classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            TaskerLog.logWarning("AR", "no class " + name);
            return null;
        }
    }

    /**
     * Logs the method name and class name on a miss and returns null. Like findMethod, it matches
     * only public methods with exactly these parameter types.
     */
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
        // Null is returned both on failure and when the method itself returns null or is void, so
        // a null result alone does not show that the call failed. callerId only tags the logged
        // error, to tell call sites apart.
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            TaskerLog.logErrorThrowable("AR", "invoke " + method.getName() + " (" + callerId + ")", e);
            return null;
        }
    }

    public static final StatusBarReflection sbs = new StatusBarReflection();

    /**
     * The status bar service ("statusbar"): expandNotificationsPanel and collapsePanels, hidden
     * methods reached by reflection.
     */
    public static class StatusBarReflection {

        /**
         * Looked up again on every call rather than cached; a device without "statusbar" gives
         * null.
         */
        private Object service(Context context) {
            return context.getSystemService("statusbar");
        }

        public boolean isAvailable(Context context) {
            Object sb = service(context);
            // Both methods must be present, because setExpanded may call either one.
            return sb != null && hasMethod(sb.getClass(), "expandNotificationsPanel") && hasMethod(sb.getClass(), "collapsePanels");
        }

        // False when the call failed (a missing method or permission).
        public boolean setExpanded(Context context, boolean expand) {
            try {
                // The flag picks the method name; a null service makes call throw, which the catch
                // below turns into false.
                call(service(context), expand ? "expandNotificationsPanel" : "collapsePanels", new Class<?>[0]);
                return true;
            } catch (Exception e) {
                TaskerLog.logWarning("AR", "status bar " + (expand ? "expand" : "collapse") + ": " + e);
                return false;
            }
        }
    }

    public static final DefaultSms defaultSms = new DefaultSms();

    /**
     * The user's default SMS app (Telephony.Sms.getDefaultSmsPackage, API 19).
     */
    public static class DefaultSms {

        private Method getPackage = null;
        /**
         * Set before the lookup runs, so a failed lookup is remembered and not retried, and
         * getPackage stays null.
         */
        private boolean looked = false;

        private synchronized Method method() {
            if (!looked) {
                looked = true;
                try {
                    // getDefaultSmsPackage is static and takes a Context, which is why getPackage
                    // below invokes it with a null target.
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
                // When method() is null the invoke throws NullPointerException, which the catch
                // turns into a logged null result.
                return (String) method().invoke(null, context);
            } catch (Exception e) {
                TaskerLog.logWarning("AlarmReflection", "getDefaultSmsPackage: " + e);
                return null;
            }
        }
    }
}
