package com.fenvolia.taskerm.inputoutput

/** One output value of an output object, with the names of its label string resources. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
annotation class TaskerOutputVariable(val name: String, val labelResIdName: String, val htmlLabelResIdName: String = "")
