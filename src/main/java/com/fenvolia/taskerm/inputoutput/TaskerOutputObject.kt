package com.fenvolia.taskerm.inputoutput

/** An action's output object: its values go to variables named varPrefix_<variable name>. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TaskerOutputObject(val varPrefix: String)
