/*
 * Calls WifiManager's hidden setWifiApEnabled by reflection and maps the outcome to a Result whose
 * errors start with the action's name.
 */
package com.fenvolia.taskerm.helper.actions.execute

import android.net.wifi.WifiManager
import com.fenvolia.taskerm.util.ErrorResult
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.SuccessResult
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

/**
 * Turns the Wi-Fi hotspot on or off through the platform's hidden setWifiApEnabled, reporting
 * each step to log.
 */
class WifiTetherAction(
    private val service: ExecuteService,
    private val action: Action,
    private val log: (String) -> Unit
) {

    fun setWifiTether(wifiManager: WifiManager, enable: Boolean): Result = try {
        log("set wifi AP " + enable)
        val method = wifiManager.javaClass.getMethod(
            "setWifiApEnabled",
            android.net.wifi.WifiConfiguration::class.java,
            Boolean::class.javaPrimitiveType
        )
        // A null WifiConfiguration is passed. Only a returned true counts as success, so false or
        // any other value gives the refused error.
        if (method.invoke(wifiManager, null, enable) == true) SuccessResult()
        else ErrorResult(action.name + ": setWifiApEnabled refused")
    } catch (e: Exception) {
        // A missing method or failed invocation ends here.
        ErrorResult(action.name + ": no wifi tether API: " + e)
    }
}
