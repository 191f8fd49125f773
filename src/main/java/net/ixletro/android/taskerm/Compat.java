/*
 * Looks up ConnectivityManager.setRadio once by reflection and calls it when present, so callers
 * can ask isSupported before calling setRadio.
 */
package net.ixletro.android.taskerm;

import android.net.ConnectivityManager;
import java.lang.reflect.Method;

/**
 * Framework calls that older Android versions have and newer ones dropped, found by reflection.
 */
public class Compat {

    /**
     * ConnectivityManager.setRadio(int networkType, boolean turnOn), gone after Android 5.
     */
    public static class Connectivity {

        private static Method setRadio = null;
        /**
         * looked limits the lookup to one attempt; a missing method is cached as null and is never
         * looked for again.
         */
        private static boolean looked = false;

        private static synchronized Method method() {
            if (!looked) {
                looked = true;
                try {
                    setRadio = ConnectivityManager.class.getMethod("setRadio", int.class, boolean.class);
                } catch (NoSuchMethodException e) {
                    setRadio = null;
                }
            }
            return setRadio;
        }

        public static boolean isSupported() {
            return method() != null;
        }

        public static boolean setRadio(ConnectivityManager cm, int networkType, boolean on) {
            try {
                // With no method, method() is null and the call throws; that, a refusal and any
                // other failure are logged and give false.
                return (Boolean) method().invoke(cm, networkType, on);
            } catch (Exception e) {
                TaskerLog.logWarning("Compat", "setRadio: " + e);
                return false;
            }
        }
    }
}
