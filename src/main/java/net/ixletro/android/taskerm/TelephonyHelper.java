package net.ixletro.android.taskerm;

import android.content.Context;
import android.telephony.TelephonyManager;
import com.android.internal.telephony.ITelephony;
import java.lang.reflect.Method;

/**
 * The platform's telephony interface, which TelephonyManager keeps hidden.
 */
public class TelephonyHelper {

    public static ITelephony getService(Context context, String caller) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            return (ITelephony) m.invoke(tm);
        } catch (Exception e) {
            TaskerLog.logWarning("TH", caller + ": " + e);
            return null;
        }
    }
}
