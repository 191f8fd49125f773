/*
 * Turns a shell exit code into a Result: 0 succeeds, and any other code fails with that code in
 * the error text.
 */
package com.fenvolia.taskerm.util

// The exit code of a finished root shell command.
class ShellResult(val exitCode: Int) {
    fun toResult(): Result =
        if (exitCode == 0) SuccessResult() else ErrorResult("shell command failed with exit code $exitCode")
}
