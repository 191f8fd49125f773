/*
 * Small stateless Android helpers used across the app: receiver registration across API levels,
 * opening links and resolving app components through the package manager, reading target SDKs and
 * device-owner state, storage access, notification icons and system-service lookups. Each method
 * stands alone and keeps nothing between calls.
 */
package com.fenvolia.taskerm.util

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import io.reactivex.Completable
import net.ixletro.android.taskerm.TaskerLog
import net.ixletro.android.taskerm.Utils
import android.telephony.TelephonyManager
import android.telecom.TelecomManager
import com.fenvolia.taskerm.notification.OverlayNotification

object AndroidUtil {

    // Completes once the app is initialised; nothing needs waiting for here.
    @JvmStatic
    fun onInitialized(context: Context): Completable = Completable.complete()

    // The context whose resources give the app's labels.
    @JvmStatic
    fun getResourceContext(context: Context): Context = context

    // From API 33 a flag is required; the receiver stays exported, as before that level.
    @JvmStatic
    fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver. The returned
            // value is the current sticky intent that matches filter, if there is one.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }

    @JvmStatic
    fun openUri(context: Context, uri: String, useChooser: Boolean): Boolean {
        // Uri.parse does not check the text; a bad uri only shows up when no activity can view it.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // With the chooser the user picks the app even when a default is set; a null title leaves
        // the system's own title.
        val intent = if (useChooser) Intent.createChooser(view, null) else view
        // The uri is logged before the start, so it appears even when the start fails.
        TaskerLog.logInfo("AndroidUtil", "open $uri")
        return Utils.startActivitySafely(context, intent)
    }

    /**
     * The component an app name gives: "package:class" as it is, or the home-screen activity of
     * the package. Null when the package has none.
     */
    @JvmStatic
    fun getComponentFor(context: Context, appName: String): ComponentName? {
        // colon > 0 keeps a name that starts with ':' from being split. "com.a:com.a.Main" gives
        // package com.a and class com.a.Main, taken exactly as written.
        val colon = appName.indexOf(':')
        if (colon > 0) return ComponentName(appName.substring(0, colon), appName.substring(colon + 1))
        // Without a colon, the package is asked for a home activity, using ACTION_MAIN with
        // CATEGORY_HOME.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(appName)
        // When several activities match, the first is taken; an empty result gives null.
        val info = context.packageManager.queryIntentActivities(home, 0).firstOrNull()?.activityInfo ?: return null
        return ComponentName(info.packageName, info.name)
    }

    // An activity of the package that views uri, or null.
    @JvmStatic
    fun findActivity(context: Context, packageName: String, uri: Uri): ActivityInfo? {
        // setPackage limits the query to packageName, so another app that handles uri is never
        // returned.
        val view = Intent(Intent.ACTION_VIEW, uri).setPackage(packageName)
        return context.packageManager.queryIntentActivities(view, 0).firstOrNull()?.activityInfo
    }

    // The target SDK of the component's app, or null when it is not installed.
    @JvmStatic
    fun targetSdkFor(context: Context, component: ComponentName?): Int? =
        if (component == null) null else safely { context.packageManager.getApplicationInfo(component.packageName, 0).targetSdkVersion }

    // This app's target SDK.
    @JvmStatic
    fun ownTargetSdk(context: Context): Int = context.applicationInfo.targetSdkVersion
    // A device owner app may still toggle Wi-Fi directly on API 29 and later.
    @JvmStatic
    fun canToggleWifiDirectly(context: Context): Boolean {
        // A missing device policy service gives null, which counts as not being the device owner.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
        return dpm?.isDeviceOwnerApp(context.packageName) == true
    }

    // All-files access (API 30+).
    @JvmStatic
    fun hasStorageAccess(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
    // The app's icon for its notifications, 0 when it has none.
    @JvmStatic
    fun getDefaultNotificationIconId(context: Context): Int = context.applicationInfo.icon

    // The app's icon for the status bar; -1 when it has none.
    @JvmStatic
    fun getStatusIconRes(context: Context): Int = getDefaultNotificationIconId(context).takeIf { it != 0 } ?: -1

    /**
     * Null when the device does not provide the service.
     */
    @JvmStatic
    fun getTelecomManager(context: Context): TelecomManager? = context.getSystemService(TelecomManager::class.java)

    /**
     * Null when the device does not provide the service.
     */
    @JvmStatic
    fun getTelephonyManager(context: Context): TelephonyManager? = context.getSystemService(TelephonyManager::class.java)

    // Once overlays may be shown, the notification asking for that permission goes.
    @JvmStatic
    fun prepareOverlay(context: Context): Runnable = Runnable { OverlayNotification.cancel(context) }
}
