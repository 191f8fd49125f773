package com.fenvolia.taskerm.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import com.fenvolia.taskerm.notification.OverlayNotification
import io.reactivex.Completable
import net.ixletro.android.taskerm.TaskerLog
import net.ixletro.android.taskerm.Utils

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
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }

    @JvmStatic
    fun openUri(context: Context, uri: String, useChooser: Boolean): Boolean {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val intent = if (useChooser) Intent.createChooser(view, null) else view
        TaskerLog.logInfo("AndroidUtil", "open $uri")
        return Utils.startActivitySafely(context, intent)
    }

    // Once overlays may be shown, the notification asking for that permission goes.
    @JvmStatic
    fun prepareOverlay(context: Context): Runnable = Runnable { OverlayNotification.cancel(context) }
}
