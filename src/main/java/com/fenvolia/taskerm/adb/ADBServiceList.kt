/*
 * Parses ADB shell output about system services: the parcel words of a service call reply, and a
 * service's interface name taken from the service list.
 */
package com.fenvolia.taskerm.adb

import android.content.Context
import io.reactivex.Single

object ADBServiceList {

    /**
     * Matches service list lines such as "12 activity: [android.app.IActivityManager]", with group
     * 1 the name and group 2 the bracketed interface.
     */
    private val serviceLine = Regex("""^\d+\s+([^:]+):\s*\[(.*)]$""")
    private val parcelWord = Regex("""\b[0-9a-fA-F]{8}\b""")

    /**
     * The reply of "service call": "Result: Parcel(00000000 00000001 ...)" gives the words after
     * the status word as numbers, "1". A non-zero status word gives the reply unchanged.
     */
    @JvmStatic
    fun parseOutput(output: String): String {
        // Only 8-digit hex words before a quote count, so the text column after the quote is
        // skipped; each word becomes a signed 32-bit number, so ffffffff gives -1.
        val words = output.lines().flatMap { line ->
            parcelWord.findAll(line.substringBefore('\'')).map { it.value.toLong(16).toInt() }.toList()
        }
        if (words.isEmpty() || words[0] != 0) return output.trim()
        return words.drop(1).joinToString(" ")
    }

    /**
     * The AIDL interface of a service, from "service list" run through ADB at host:port.
     */
    @JvmStatic
    fun getServiceInterfaceName(context: Context, component: String, port: Int, host: String, waitForResponse: Boolean, checkToKill: Boolean): Single<String> =
        AdbShell(context).executeCommand(AdbShell.AdbArgs(host, port, "service list", 10000, waitForResponse, false, null))
            .map { result ->
                DeviceAction.decodeOutput("service list", result).lines()
                    .mapNotNull { serviceLine.find(it.trim()) }
                    .firstOrNull { it.groupValues[1].trim() == component }
                    ?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }
                    ?: throw RuntimeException("no service $component with an interface")
            }
}
