/*
 * A multi-choice picker whose result is read from the PickerList's checked set when OK is pressed
 * and then reported by the dismiss listener.
 */
package com.fenvolia.taskerm.dialog

import android.app.AlertDialog
import android.content.Context

/** Picks any number of elements; those whose item is trailing start checked. Cancel keeps them. */
class MultiChoiceListPickerDialog<T>(
    private val context: Context,
    private val title: String,
    private val choices: List<T>,
    private val elementToDialogItem: (T) -> DialogItem,
    private val showSearchInput: Boolean
) : LaunchableDialog<MultiChoiceListPickerDialog.Result<T>> {

    class Result<T>(val selectedItems: List<T>)

    override fun show(onResult: (Result<T>) -> Unit) {
        val list = PickerList(context, choices, elementToDialogItem, true, showSearchInput)
        /**
         * A snapshot of the initially checked elements; Cancel, back or an outside tap report it
         * unchanged, since only OK replaces result.
         */
        val before = list.checkedInOrder()
        var result = before
        /**
         * The OK handler runs before the dialog dismisses, so the listener sees the updated
         * result.
         */
        AlertDialog.Builder(context).setTitle(title).setView(list.view)
            .setPositiveButton(android.R.string.ok) { _, _ -> result = list.checkedInOrder() }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { onResult(Result(result)) }
            .show()
    }
}
