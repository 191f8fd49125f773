/*
 * Wraps one method of an AIDL service so that it can be turned into an adb shell command, run
 * through a local adb shell and written back out as a text function call. The companion goes the
 * other way: it parses a text call, resolves the component's interface name over adb, and emits a
 * ServiceRequest that pairs a new instance with the parsed parameters. The ServiceCall provider
 * does the command building, so an instance without a provider builds nothing and its runCommand
 * fails.
 */
package com.fenvolia.taskerm.adb

import android.content.Context
import com.fenvolia.taskerm.function.FunctionArgs
import com.fenvolia.taskerm.function.getFunctionArgs
import com.fenvolia.taskerm.settings.getAdbWifiPort
import com.fenvolia.taskerm.util.CollectionUtil
import io.reactivex.Single

class AdbServicePreMade(
        val context: Context,
        private val adbService: AidlService,
        private val provider: ServiceCall?
) {

    /**
     * The lookup result becomes the provider, and methodName is later read from that provider
     * rather than from this argument.
     */
    constructor(context: Context, adbService: AidlService, methodName: String) : this(
            context,
            adbService,
            adbService.findMethod(methodName)
    )

    /**
     * Builds the AidlService from the component and interface name alone, then resolves the method
     * as the constructor above does.
     */
    constructor(
            context: Context,
            component: String,
            interfaceName: String,
            methodName: String
    ) : this(
            context,
            AidlService(0, component, interfaceName),
            methodName
    )

    private val component: String = adbService.component
    private val interfaceName: String = adbService.interfaceName
    /**
     * This is null when there is no provider, which makes formatFunctionCall return null and
     * toString print "null".
     */
    private val methodName = provider?.methodName

    fun buildCommand(vararg params: Any?): String? {
        return provider?.toCommand(*params)
    }

    /**
     * A missing command becomes an error Single rather than a thrown exception, so callers see
     * every failure through the stream.
     */
    fun runCommand(params: Array<out Any>, delay: Int = 1000): Single<String> {
        return buildCommand(*params)?.let {
            val adbShell = AdbShell(context)
            adbShell.sendLocalCommand(
                    it,
                    delay,
                    true,
                    checkToKill = true
            ).map { ADBServiceList.parseOutput(it) }
        } ?: Single.error<String>(RuntimeException("Couldn't get command for $this"))
    }

    override fun toString(): String {
        return "$adbService - $methodName"
    }

    /**
     * For example, (true, "a", 5) gives the parameters true, "a" with quotes kept, and 5, matching
     * what sendCommandToHost parses back.
     */
    fun formatFunctionCall(vararg parameters: Any): String? {
        if (methodName == null) return null
        return FunctionArgs(methodName, component, parameters.map {
            when (it) {
                is Boolean -> if (it) "true" else "false"
                is String -> "\"$it\""
                else -> it.toString()
            }
        }.toTypedArray()).toString()
    }

    companion object {

        // The first flag is passed on as checkToKill and the second as waitForResponse
        @JvmStatic
        fun sendCommand(
            context: Context,
            command: String,
            checkToKill: Boolean,
            waitForResponse: Boolean
        ) = sendCommandToHost(
            context,
            command,
            waitForResponse = waitForResponse,
            checkToKill = checkToKill
        )

        /**
         * The port defaults to the saved adb wifi port and the host to localhost.
         */
        fun sendCommandToHost(
            context: Context,
            command: String,
            port: Int = getAdbWifiPort(context),
            host: String = "localhost",
            waitForResponse: Boolean = true,
            checkToKill: Boolean = false
        ): Single<ServiceRequest> {
            // Only the first parsed call is used. This and the other throws below happen at call
            // time, not inside the returned Single.
            val functionArgs =
                getFunctionArgs(command).getOrNull(0)
                    ?: throw RuntimeException("$command doesn't have a valid format")

            val component = functionArgs.component ?: throw RuntimeException("$command doesn't have a valid component")
            val methodName = functionArgs.name
            // "true" and "false" become Booleans, a quoted value loses its quotes, and anything
            // else stays raw text. A lone quote character passes both checks but gives
            // substring(1, 0).
            val parameters = functionArgs.trimmedParameters.map {
                when {
                    it == "true" || it == "false" -> it.toBoolean()
                    it.startsWith("\"") && it.endsWith("\"") -> CollectionUtil.tryOrNull {
                        it.substring(1, it.length - 1)
                    } ?: throw RuntimeException("$it is not a valid string parameter")
                    else -> it
                }
            }
            // Each interface name emitted here becomes the instance's interface, so the request is
            // only built once adb has answered.
            return ADBServiceList.getServiceInterfaceName(
                context,
                component,
                port,
                host,
                waitForResponse,
                checkToKill
            ).map {
                ServiceRequest(
                    AdbServicePreMade(
                        context,
                        component,
                        it,
                        methodName
                    ), parameters.toTypedArray()
                )
            }

        }
    }

}
