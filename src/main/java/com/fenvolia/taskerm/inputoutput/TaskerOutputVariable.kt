package com.fenvolia.taskerm.inputoutput

/** Marks a getter of an output object as one output variable. */
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class TaskerOutputVariable(val name: String, val labelResIdName: String, val htmlLabelResIdName: String = "")
