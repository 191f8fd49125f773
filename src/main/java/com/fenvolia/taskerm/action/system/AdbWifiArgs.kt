/*
 * Holds the ADB Wifi action's resolved input, with any field null when absent;
 * toggleDebuggingNotNull reads an absent toggle as false.
 */
package com.fenvolia.taskerm.action.system

/**
 * ADB Wifi input: the shell command, host and port (defaults when empty), timeout in seconds,
 * whether to turn wireless debugging on for the call, and the output's charset.
 */
class AdbWifiArgs(
    val command: String?,
    val host: String?,
    val port: String?,
    val timeout: Int?,
    val toggleDebugging: Boolean?,
    val resultEncoding: String?
) {
    val toggleDebuggingNotNull: Boolean get() = toggleDebugging ?: false
}
