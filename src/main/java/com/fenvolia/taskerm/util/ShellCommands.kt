package com.fenvolia.taskerm.util

import io.reactivex.Single
import net.ixletro.android.taskerm.ShellRunner

// The exit code of a root shell command.
class ShellResult(val exitCode: Int) {
    fun toResult(): Result =
        if (exitCode == 0) SuccessResult() else ErrorResult("shell command failed with exit code $exitCode")
}

object ShellCommands {

    // Runs command as root, up to 10 s.
    @JvmStatic
    fun runCommand(command: String): Single<ShellResult> =
        Single.fromCallable { ShellResult(ShellRunner.runCommand(true, 10000L, command, true)) }
}
