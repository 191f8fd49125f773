/*
 * The telephony operations callers use, so TelephonyHelper can back them with the platform
 * managers.
 */
package com.fenvolia.taskerm.m

/**
 * The telephony service as ExecuteService calls it: radio, ringer, answering and mobile data.
 */
interface ITelephony {
    fun isRadioOn(): Boolean
    fun setRadio(turnOn: Boolean): Boolean
    fun silenceRinger()
    fun answerRingingCall()
    fun enableDataConnectivity(): Boolean
    fun disableDataConnectivity(): Boolean
}
