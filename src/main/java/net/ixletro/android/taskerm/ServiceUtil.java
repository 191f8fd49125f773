package net.ixletro.android.taskerm;

import android.content.Context;

public class ServiceUtil {

    /**
     * The system service called name, or null (logged under tag with the caller's label) when the
     * context has none.
     */
    public static Object getServiceOrLog(Context context, String name, String tag, String caller) {
        Object service = null;
        try {
            service = context.getSystemService(name);
        } catch (Exception e) {
            TaskerLog.logErrorThrowable(tag, caller + ": getSystemService " + name, e);
        }
        if (service == null) {
            TaskerLog.logWarning(tag, caller + ": no service " + name);
        }
        return service;
    }

    public static Object getService(Context context, String name, String tag, String caller) {
        return getServiceOrLog(context, name, tag, caller);
    }

    public static Object getSystemService(Context context, String name, String tag, String caller) {
        return getServiceOrLog(context, name, tag, caller);
    }
}
