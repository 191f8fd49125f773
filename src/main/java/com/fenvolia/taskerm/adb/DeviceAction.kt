/*
 * Turns an ADB result's bytes into text with its charset, then formats that text as shell output
 * for the command.
 */
package com.fenvolia.taskerm.adb

import com.fenvolia.taskerm.shell.ShellOutput

object DeviceAction {

    /**
     * The output as text in its charset, in the form shell output takes in variables.
     */
    @JvmStatic
    fun decodeOutput(command: String, result: AdbShell.AdbResult): String =
        ShellOutput.formatOutput(command, String(result.output, result.charset))
}
