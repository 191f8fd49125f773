/*
 * Wraps elements in entries whose toString is the item text and shows them in a filterable
 * ArrayAdapter. The checked elements are kept in a set of its own, because filtering changes
 * positions and the ListView's checks follow positions.
 */
package com.fenvolia.taskerm.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView

/**
 * The list of a picker dialog, with an optional search field that filters it. In multiple choice
 * the checked elements are kept across filtering.
 */
class PickerList<T>(context: Context, elements: List<T>, toItem: (T) -> DialogItem, multiple: Boolean, showSearchInput: Boolean) {

    private class Entry<T>(val element: T, val item: DialogItem) {
        override fun toString() = item.text
    }

    private val entries = elements.map { Entry(it, toItem(it)) }
    /**
     * Keyed by element, so equal elements are checked or unchecked together; it starts with those
     * whose item is trailing.
     */
    val checked = entries.filter { it.item.trailing }.map { it.element }.toMutableSet()
    val listView = ListView(context)
    val view = LinearLayout(context)
    /**
     * The adapter gets its own mutable copy because filtering replaces its contents; entries keeps
     * the full list and its order.
     */
    private val adapter = ArrayAdapter(context,
        if (multiple) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_1, entries.toMutableList())

    init {
        view.orientation = LinearLayout.VERTICAL
        listView.adapter = adapter
        if (multiple) listView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        if (showSearchInput) {
            val search = EditText(context)
            search.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // After each filter pass the positions shift, so the checks are set again from
                    // checked.
                    adapter.filter.filter(s) { showChecks() }
                }
            })
            view.addView(search)
        }
        view.addView(listView)
        showChecks()
        if (multiple) listView.setOnItemClickListener { _, _, position, _ ->
            val element = elementAt(position)
            // Toggles: remove returns false when the element wasn't there, and then it is added.
            if (!checked.remove(element)) checked.add(element)
        }
    }

    /**
     * position is within the currently filtered adapter, not within elements.
     */
    fun elementAt(position: Int): T = adapter.getItem(position)!!.element

    // The checked elements in list order.
    fun checkedInOrder(): List<T> = entries.map { it.element }.filter { it in checked }

    private fun showChecks() {
        for (i in 0 until adapter.count) listView.setItemChecked(i, elementAt(i) in checked)
    }
}
