/*
 * A single-choice picker: a PickerList inside an AlertDialog, where a tap records the element and
 * closes the dialog, and the dismiss listener reports whatever was recorded.
 */
package com.fenvolia.taskerm.dialog

import android.app.AlertDialog
import android.content.Context

/** Picks one element; a long click on one calls itemLongClickListener. Null when dismissed. */
class ListPickerDialog<T>(
    private val context: Context,
    private val title: String,
    private val preElements: List<T>,
    private val showSearchInput: Boolean,
    private val elementToDialogItem: (T) -> DialogItem,
    private val helpTipResId: Int,
    private val itemLongClickListener: (T) -> Unit
) : LaunchableDialog<ListPickerDialog.Result<T>> {

    class Result<T>(val selectedItem: T?)

    override fun show(onResult: (Result<T>) -> Unit) {
        val list = PickerList(context, preElements, elementToDialogItem, false, showSearchInput)
        var chosen: T? = null
        val dialog = AlertDialog.Builder(context).setTitle(title).setMessage(helpTipResId).setView(list.view)
            .setOnDismissListener { onResult(Result(chosen)) }
            .create()
        /**
         * chosen must be set before dismiss(), because the dismiss listener reads it; position is
         * within the filtered list, which elementAt accounts for.
         */
        list.listView.setOnItemClickListener { _, _, position, _ ->
            chosen = list.elementAt(position)
            dialog.dismiss()
        }
        list.listView.setOnItemLongClickListener { _, _, position, _ ->
            itemLongClickListener(list.elementAt(position))
            // Returning true consumes the long click, so no plain click follows and the dialog
            // stays open.
            true
        }
        dialog.show()
    }
}
