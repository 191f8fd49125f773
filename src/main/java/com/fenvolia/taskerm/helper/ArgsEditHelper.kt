/*
 * Lets an editor ask for permissions: a dialog lists them and, on OK, the helper's activity
 * requests them with the given code.
 */
package com.fenvolia.taskerm.helper

import android.app.Activity
import android.app.AlertDialog
import com.fenvolia.taskerm.util.PermissionRequest

/** The editor screen's side of arg editing: the activity that asks the user for permissions. */
open class ArgsEditHelper<TConfigurable, TInput, TOutput, TUpdate, TEditor>(val activity: Activity) {

    fun requestPermissions(permissions: Array<out String>, requestCode: Int) {
        // The answer comes to the activity's onRequestPermissionsResult under requestCode.
        activity.requestPermissions(permissions, requestCode)
    }
}

// Asks for the request's permissions not granted yet, after a dialog that lists them.
fun requestPermissionFor(request: PermissionRequest, titleResId: Int, requestCode: Int, helper: ArgsEditHelper<*, *, *, *, *>) {
    if (request.hasNoPermissionsToCheck()) return
    // Closing the dialog any way other than OK requests nothing.
    AlertDialog.Builder(helper.activity)
        .setTitle(titleResId)
        .setMessage(request.permissions.joinToString("\n"))
        .setPositiveButton(android.R.string.ok) { _, _ -> helper.requestPermissions(request.permissions, requestCode) }
        .show()
}
