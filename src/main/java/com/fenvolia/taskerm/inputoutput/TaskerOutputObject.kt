package com.fenvolia.taskerm.inputoutput

/**
 * An action's output object: its TaskerOutputVariable getters become local variables named
 * %<varPrefix>_<name>.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TaskerOutputObject(val varPrefix: String)
