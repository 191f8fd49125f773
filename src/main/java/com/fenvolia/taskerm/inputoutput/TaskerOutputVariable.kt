package com.fenvolia.taskerm.inputoutput

/**
 * One output variable; an array value fills the array %<prefix>_<name>1, 2, ... The resource
 * names give its label and explanation.
 */
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class TaskerOutputVariable(
    val name: String,
    val labelResIdName: String = "",
    val htmlLabelResIdName: String = ""
)
