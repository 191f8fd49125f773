/*
 * Reads the device's own phone number, choosing the telephony API by Android version and turning
 * every missing result into an empty string.
 */
package com.fenvolia.oldtaskercompat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

object PhoneNumberProvider {

    // The device's own number as the SIM reports it, or "" when it is not known.
    @JvmStatic
    @SuppressLint("MissingPermission", "HardwareIds")
    @Suppress("DEPRECATION")
    fun getPhoneNumber(context: Context): String {
        // From API 33 the number of the default subscription comes from SubscriptionManager;
        // earlier versions read TelephonyManager's line1Number.
        val number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(SubscriptionManager::class.java)?.getPhoneNumber(SubscriptionManager.getDefaultSubscriptionId())
        } else {
            context.getSystemService(TelephonyManager::class.java)?.line1Number
        }
        return number ?: ""
    }
}
