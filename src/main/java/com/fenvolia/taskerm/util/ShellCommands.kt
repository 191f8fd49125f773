/*
 * Wraps root shell commands in Singles that run only when subscribed, each run reporting its exit
 * code as a ShellResult. runKeyEvent builds its command text from the key code.
 */
package com.fenvolia.taskerm.util

import io.reactivex.Single
import net.ixletro.android.taskerm.ShellRunner

object ShellCommands {

    // Runs command as root, up to 10 s.
    @JvmStatic
    fun runCommand(command: String): Single<ShellResult> =
        Single.fromCallable { ShellResult(ShellRunner.runCommand(true, 10000L, command, true)) }

    // Presses a key as root through Android's "input" tool.
    @JvmStatic
    fun runKeyEvent(keyCode: Int): Single<ShellResult> = runCommand("input keyevent $keyCode")
}
