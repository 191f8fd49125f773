/*
 * Runs an ADB shell command against a host and port and returns its trimmed output. performAction
 * fills in a default host, port and timeout, and lets AdbServicePreMade swap the command for a
 * built one. It then blocks on AdbShell.executeCommand and passes the raw result through
 * DeviceAction.decodeOutput before wrapping it in OutputADBWifi.
 */
package com.fenvolia.taskerm.action.system

import android.annotation.SuppressLint
import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.adb.AdbShell
import com.fenvolia.taskerm.adb.AdbServicePreMade
import com.fenvolia.taskerm.adb.DeviceAction
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import com.fenvolia.taskerm.settings.ActionErrorSettings
import com.fenvolia.taskerm.util.CollectionUtil
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.nullOrEmpty
import com.fenvolia.taskerm.util.fromMessage
import com.fenvolia.taskerm.util.success
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.Action
import java.util.concurrent.TimeUnit

class AdbWifiExecute(
    service: ExecuteService,
    action: Action,
    taskVars: Bundle,
    actionBase: AbstractTaskerAction<AdbWifiArgs, *, *>
) : ExecuteAction<AdbWifiArgs>(service, action, taskVars, actionBase) {

    @SuppressLint("CheckResult")
    override fun performAction(input: AdbWifiArgs): Result {
        val adb = AdbShell(service)
        // When nullOrEmpty gives null for the command, nothing runs and the result is the "No
        // command entered" failure.
        return input.command.nullOrEmpty()
            ?.let { command ->
                val host = input.host.nullOrEmpty() ?: "localhost"
                // A port that doesn't parse as an integer, such as "abc", falls back to the
                // configured ADB Wi-Fi port just like a missing one.
                val port = input.port?.toIntOrNull()
                    ?: ActionErrorSettings.getAdbWifiPort(service)
                // Timeout is entered in seconds and defaults to 10, so an empty field gives 10 *
                // 1000 = 10000 ms.
                val timeout = (input.timeout ?: 10) * 1000
                // a matching pre-made service may rewrite the command; otherwise the original is used
                val realCommand = CollectionUtil.tryOrNull {
                    AdbServicePreMade.sendCommandToHost(service, command)
                        .blockingGet()
                }
                    ?.let {
                        it.service.buildCommand(
                            *it.params
                        )
                    } ?: command
                // The Rx timeout is the AdbArgs timeout plus 3000 ms, 13000 ms by default, and
                // blockingGet throws the TimeoutException when it runs out.
                adb.executeCommand(
                    AdbShell.AdbArgs(
                        host,
                        port,
                        realCommand,
                        timeout,
                        true,
                        input.toggleDebuggingNotNull,
                        input.resultEncoding
                    )
                )
                    .timeout(timeout + 3000L, TimeUnit.MILLISECONDS)
                    .blockingGet()
                    .let {
                        // Decoding receives realCommand, the possibly rewritten command, rather
                        // than the text the user typed.
                        DeviceAction.decodeOutput(realCommand, it).trim()
                    }
                    .let {
                        success(
                            OutputADBWifi(
                                it
                            )
                        )
                    }
            }
            ?: fromMessage("No command entered")
    }

}
