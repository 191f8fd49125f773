package com.fenvolia.taskerm.action

import android.content.Context
import android.os.Bundle
import net.ixletro.android.taskerm.Action

/**
 * A newer-style action: it reads its args into an input object (TInput) that its execute class
 * acts on. TOutput and TEdit type what it reports and how it is edited.
 */
abstract class AbstractTaskerAction<TInput, TOutput, TEdit> {

    abstract fun getInput(context: Context, action: Action, taskVars: Bundle): TInput
}
