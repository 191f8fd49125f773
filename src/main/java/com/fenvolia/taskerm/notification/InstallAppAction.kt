/*
 * Builds, once at construction, an immutable pending intent that views the store page in a new
 * task.
 */
package com.fenvolia.taskerm.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Tapping the notification opens the store page of packageName (the web page with useWeb).
 */
class InstallAppAction(context: Context, packageName: String, useWeb: Boolean) {

    /**
     * The request code is the package name's hash, so each package keeps its own pending intent.
     */
    val pendingIntent: PendingIntent = PendingIntent.getActivity(
        context,
        packageName.hashCode(),
        Intent(Intent.ACTION_VIEW, Uri.parse((if (useWeb) "https://play.google.com/store/apps/details?id=" else "market://details?id=") + packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE
    )
}
