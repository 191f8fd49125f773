/*
 * Wraps the platform TelephonyManager and TelecomManager behind ITelephony, picks a SIM's phone
 * account for outgoing call intents, and maps a phone account to its subscription id.
 */
package com.fenvolia.taskerm.m

import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.fenvolia.taskerm.util.AndroidUtil
import net.ixletro.android.taskerm.TaskerLog

object TelephonyHelper {

    private const val TAG = "TelephonyHelper"

    /**
     * The telephony service over the system's TelephonyManager (radio, mobile data) and
     * TelecomManager (ringer, answering); null when the device has neither.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getService(context: Context, caller: String): ITelephony? {
        val telephony = AndroidUtil.getTelephonyManager(context)
        val telecom = AndroidUtil.getTelecomManager(context)
        // Both managers are needed. If either is missing, the caller gets null and a warning is
        // logged with the caller's name.
        if (telephony == null || telecom == null) {
            TaskerLog.logWarning(TAG, "$caller: no telephony or telecom service")
            return null
        }
        return object : ITelephony {
            override fun isRadioOn() = telephony.isRadioOn
            override fun setRadio(turnOn: Boolean) = telephony.setRadio(turnOn)
            override fun silenceRinger() = telecom.silenceRinger()
            /**
             * Answering goes through TelecomManager's acceptRingingCall.
             */
            override fun answerRingingCall() = telecom.acceptRingingCall()
            override fun enableDataConnectivity() = telephony.enableDataConnectivity()
            override fun disableDataConnectivity() = telephony.disableDataConnectivity()
        }
    }

    // A call placed with the intent goes out through the phone account of the named SIM, if any.
    @JvmStatic
    fun putPhoneAccountHandle(intent: Intent, context: Context, simName: String?) {
        // Without a handle for simName the intent is left unchanged.
        val handle = SubscriptionLookup.getPhoneAccountHandle(context, simName) ?: return
        intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
    }
}

// The subscription behind a SIM's phone account; null for accounts with none.
fun TelephonyManager.getSubscriptionIdFromPhoneAccount(phoneAccount: PhoneAccount?): Int? {
    val handle = phoneAccount?.accountHandle ?: return null
    // From Android 11 TelephonyManager maps the handle. Before that, the handle's id is parsed as
    // an int, so "2" gives 2 and a non-numeric id gives null.
    val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getSubscriptionId(handle) else handle.id.toIntOrNull() ?: return null
    // The invalid-subscription id also becomes null.
    return id.takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
}
