/*
 * Normalises shell command output before it is stored in a variable.
 */
package com.fenvolia.taskerm.shell

object ShellOutput {

    /**
     * Output as stored in a variable: line ends are plain "\n", trailing line ends are dropped, and
     * a first line that only echoes the command is left out.
     */
    @JvmStatic
    fun formatOutput(command: String?, output: String): String {
        var lines = output.replace("\r\n", "\n").trimEnd('\n', '\r').split('\n')
        // This needs at least two lines, so an output whose only line equals the command is kept.
        // For "ls", "ls\nfoo" gives "foo".
        if (!command.isNullOrEmpty() && lines.size > 1 && lines[0].trim() == command.trim()) {
            lines = lines.drop(1)
        }
        return lines.joinToString("\n")
    }
}
