/*
 * Defines dialogs that hand back one result, and turns showing one into a Single that succeeds
 * with that result or fails when showing it fails.
 */
package com.fenvolia.taskerm.dialog

import com.fenvolia.taskerm.rx.completableOnMainOrAction
import io.reactivex.Single

/** A dialog that reports one result when the user is done with it. */
interface LaunchableDialog<R> {
    fun show(onResult: (R) -> Unit)
}

object DialogLauncher {

    // Shows the dialog on the main thread; the result comes when the user closes it.
    @JvmStatic
    fun <R : Any> launch(dialog: LaunchableDialog<R>): Single<R> = Single.create { emitter ->
        completableOnMainOrAction { dialog.show { emitter.onSuccess(it) } }.subscribe({}, { emitter.tryOnError(it) })
    }
}
