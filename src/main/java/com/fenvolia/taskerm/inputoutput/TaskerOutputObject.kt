package com.fenvolia.taskerm.inputoutput

/** Marks a class as an action's output; its variables are named <varPrefix>_<name>. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TaskerOutputObject(val varPrefix: String)
