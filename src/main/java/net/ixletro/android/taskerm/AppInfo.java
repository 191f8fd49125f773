/*
 * Asks the PackageManager about apps: whether a package is installed, whether any activity handles
 * a market link, and this app's own version code. Lookup failures become false or 0 instead of
 * exceptions.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppInfo {

    public static boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            // Flags 0 requests no extra details, since only the existence check matters.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // true when some app can open a market link
    public static boolean isMarketAvailable(PackageManager pm) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.ixletro.android.taskerm"));
        // An empty query result means no installed app claims the link.
        return !pm.queryIntentActivities(intent, 0).isEmpty();
    }

    // this app's version code, 0 if unknown
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the deprecated int form of the version, which is why the warning is
            // suppressed.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
