/*
 * Holds the decoded output text of an ADB Wifi run, published as %aw_output.
 */
package com.fenvolia.taskerm.action.system

import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable

@TaskerOutputObject(varPrefix = "aw")
class OutputADBWifi(
    @get:TaskerOutputVariable(name = "output", labelResIdName = "word_output")
    val output: String
)
