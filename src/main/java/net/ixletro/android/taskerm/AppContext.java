/*
 * Groups the component and list kinds that actions pass around. It turns an implicit intent into
 * an explicit one by asking the PackageManager which component of the chosen kind handles it.
 * fromCode maps a stored list code back to its enum, and the two package helpers report the
 * resource and code packages.
 */
package net.ixletro.android.taskerm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/** The kinds of app components that actions list, resolve and start. */
public class AppContext {

    public enum ComponentType {
        Activity,
        Service,
        Receiver
    }

    // What List Apps lists, by its type code (the enum's position).
    public enum ListType {
        Packages,
        Applications,
        Activities,
        Services,
        Receivers,
        Providers
    }

    // Null for a code out of range.
    public static ListType fromCode(int code) {
        ListType[] types = ListType.values();
        // Codes follow declaration order, so 2 gives Activities while 6 or -1 gives null.
        // Reordering the constants would change what stored codes mean.
        return (code >= 0 && code < types.length) ? types[code] : null;
    }

    // The launcher's home screen.
    public static Intent createIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /**
     * The intent made explicit: its component set to the first component of the type that
     * resolves it. Null when none does.
     */
    public static Intent resolveComponentIntent(PackageManager pm, ComponentType type, Intent intent) {
        List<ResolveInfo> found;
        if (type == ComponentType.Service) {
            found = pm.queryIntentServices(intent, 0);
        } else if (type == ComponentType.Receiver) {
            found = pm.queryBroadcastReceivers(intent, 0);
        } else {
            // Activity, and also a null type, falls through to the activity query.
            found = pm.queryIntentActivities(intent, 0);
        }
        if (found == null || found.isEmpty()) {
            return null;
        }
        ResolveInfo ri = found.get(0);
        // Activity and receiver results fill activityInfo and service results fill serviceInfo, so
        // this takes whichever one is set.
        ComponentInfo ci = (ri.activityInfo != null) ? ri.activityInfo : ri.serviceInfo;
        // Builds a copy so that the caller's intent is left without a component.
        return new Intent(intent).setComponent(new ComponentName(ci.packageName, ci.name));
    }

    public static String getAppPackage() {
        // The package of the generated R class, which the build sets, as opposed to the package of
        // the Java code below.
        return R.class.getPackage().getName();
    }

    public static String getCodePackage() {
        return AppContext.class.getPackage().getName();
    }
}
