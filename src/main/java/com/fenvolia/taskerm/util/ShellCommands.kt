package com.fenvolia.taskerm.util

import io.reactivex.Single

object ShellCommands {

    // Presses a key as root through Android's "input" tool.
    @JvmStatic
    fun runKeyEvent(keyCode: Int): Single<ShellResult> = runRoot("input keyevent $keyCode")

    private fun runRoot(command: String): Single<ShellResult> = Single.fromCallable {
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        ShellResult(process.waitFor(), output)
    }
}
