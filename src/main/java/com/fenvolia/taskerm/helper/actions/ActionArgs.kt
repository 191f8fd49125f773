package com.fenvolia.taskerm.helper.actions

/** A request from the editor's button of one arg: the thing edited and the arg's index. */
class ActionArgs<T>(val configurable: T, val argIndex: Int)
