/*
 * Builds AlertDialogs through completableOnMainOrAction and bridges them into RxJava: a text
 * dialog becomes a Completable, and a parameter prompt becomes a String the caller blocks for.
 */
package com.fenvolia.taskerm.dialog

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import com.fenvolia.taskerm.rx.completableOnMainOrAction
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.CancellationException

object DialogFactory {

    // Shows the text; completes when the dialog is closed.
    @JvmStatic
    fun createTextDialog(context: Context, title: String, text: String): Completable = Completable.create { emitter ->
        completableOnMainOrAction {
            // The dismiss listener fires however the dialog closes (OK, back or a tap outside), so
            // any way of closing completes the Completable.
            AlertDialog.Builder(context).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener { emitter.onComplete() }
                .show()
        }.subscribe()
    }

    /**
     * Asks for the value of parameter pos (named name) of methodName, a number field for number
     * types; blocks until the user answers. Cancelling throws CancellationException.
     */
    @JvmStatic
    fun askParameterValue(type: Class<*>, context: Context, methodName: String, pos: Int, description: String?, name: String): String =
        Single.create<String> { emitter ->
            completableOnMainOrAction {
                val field = EditText(context)
                // Primitive numeric types get a signed decimal keyboard; boolean and object types
                // such as String keep plain text.
                if (type.isPrimitive && type != Boolean::class.javaPrimitiveType) {
                    field.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                }
                // Set only by OK; Cancel, back or a tap outside leave it null, which the dismiss
                // listener turns into the error.
                var value: String? = null
                // pos is zero-based, so the first parameter shows as 1, e.g. "setCameraDisabled 1:
                // disabled".
                AlertDialog.Builder(context).setTitle("$methodName ${pos + 1}: $name").setMessage(description).setView(field)
                    .setPositiveButton(android.R.string.ok) { _, _ -> value = field.text.toString() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener {
                        val v = value
                        // Unlike onError, tryOnError returns false instead of reporting the error
                        // elsewhere when the Single is already disposed.
                        if (v != null) emitter.onSuccess(v) else emitter.tryOnError(CancellationException("$methodName: no value for $name"))
                    }
                    .show()
            }.subscribe()
        }.blockingGet()
}
