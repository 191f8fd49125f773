/*
 * Adapts one kind of action to the action editor: the editor asks it which args are unused or
 * hidden, tells it of changed args, and hands pickers' results to handleResult. Its helpers that
 * touch the editor's views post to the UI thread, so background work such as a Completable may
 * call them. A Completable's error is shown as an alert dialog.
 */
package com.fenvolia.taskerm.helper.actions

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.helper.ArgsEditHelper
import com.fenvolia.taskerm.rx.showAlertDialogForResult
import io.reactivex.Completable
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ActionEdit

/**
 * What the action editor asks of one kind of action: which args to show, and what the buttons of
 * its hidden args (filled by pickers) do.
 */
abstract class ActionEditHelper<TInput>(val actionEdit: ActionEdit, private val actionBase: AbstractTaskerAction<TInput, *, *>) {

    /**
     * The editor activity is itself the Context.
     */
    val context: Context get() = actionEdit

    // The action's input as the editor holds it now (variables left as written).
    val input: TInput get() = actionBase.getInput(actionEdit, actionEdit.action, Bundle())

    open fun isArgUnused(i: Int): Boolean = false

    open fun isArgHidden(i: Int): Boolean = false

    // Args first to last have changed.
    open fun populateArgs(first: Int, last: Int) {}

    /**
     * By default refreshes every arg: with argCount 3 it passes 0, 1 and 2. It calls the editor
     * directly rather than through runOnUiThread.
     */
    open fun configure(configurable: Action) {
        actionEdit.refreshArgs(*IntArray(configurable.argCount) { it })
    }

    abstract fun handleResult(args: ActionArgs<Action>, helperActivityActionEdit: ArgsEditHelper<*, *, *, *, *>, input: TInput)

    open fun isInlineEditable(): Boolean = true

    fun refreshArgs(vararg indexes: Int) {
        actionEdit.runOnUiThread { actionEdit.refreshArgs(*indexes) }
    }

    fun showTip(resId: Int) {
        actionEdit.runOnUiThread { Toast.makeText(actionEdit, resId, Toast.LENGTH_LONG).show() }
    }

    // Sets arg i to the text, from any thread.
    fun dispatchTextValue(i: Int, text: String) {
        actionEdit.runOnUiThread { actionEdit.setTextArg(i, text) }
    }

    fun Completable.subscribeInActionEdit() {
        subscribe({}, { context.showAlertDialogForResult(it) })
    }
}
