package com.fenvolia.taskerm.action.audio

import com.fenvolia.taskerm.function.DoNotDisturbCategory
import com.fenvolia.taskerm.function.DoNotDisturbSenders
import com.fenvolia.taskerm.function.DoNotDisturbSuppressedEffect
import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable

/** The Do Not Disturb state a query reads: %dnd_mode, %dnd_calls, %dnd_messages, ... */
@TaskerOutputObject(varPrefix = "dnd")
class OutputDoNotDisturb(
    @get:TaskerOutputVariable(name = "mode", labelResIdName = "word_mode")
    val mode: DoNotDisturbMode?,
    @get:TaskerOutputVariable(name = "calls", labelResIdName = "dnd_calls")
    val calls: DoNotDisturbSenders?,
    @get:TaskerOutputVariable(name = "messages", labelResIdName = "dnd_messages")
    val messages: DoNotDisturbSenders?,
    @get:TaskerOutputVariable(name = "categories", labelResIdName = "dnd_categories")
    val categories: Array<DoNotDisturbCategory>,
    @get:TaskerOutputVariable(name = "suppressed_effects", labelResIdName = "dnd_suppressed_effects")
    val suppressedEffects: Array<DoNotDisturbSuppressedEffect>?
)
