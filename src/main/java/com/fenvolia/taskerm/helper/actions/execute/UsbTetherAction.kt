/*
 * Toggles USB tethering by calling the hidden ConnectivityManager method through reflection and
 * turns its int code into a Result.
 */
package com.fenvolia.taskerm.helper.actions.execute

import android.content.Context
import android.net.ConnectivityManager
import com.fenvolia.taskerm.util.ErrorResult
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.SuccessResult
import net.ixletro.android.taskerm.ExecuteService

/**
 * USB tethering through ConnectivityManager's hidden setUsbTethering (0 = no error).
 */
class UsbTetherAction(private val service: ExecuteService) {

    fun setUsbTether(enable: Boolean): Result = try {
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any reflection failure, such as a missing method or refused access, lands in the catch
        // below as an error.
        val code = cm.javaClass.getMethod("setUsbTethering", Boolean::class.javaPrimitiveType).invoke(cm, enable)
        if (code == 0) SuccessResult() else ErrorResult("setUsbTethering: error $code")
    } catch (e: Exception) {
        ErrorResult("no USB tether API: $e")
    }
}
