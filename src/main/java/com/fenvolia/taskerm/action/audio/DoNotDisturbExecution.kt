/*
 * Executes a Do Not Disturb action after confirming the OS supports it. Depending on the selected
 * mode, it either builds a custom notification policy from the input's senders, categories,
 * suppressed effects and repeat callers, reports the current policy, or switches to a standard
 * filter once policy access is confirmed. The query path reads the current mode and the
 * NotificationManager policy, and the private helpers decode its numeric fields into enum values.
 * Failures are returned as error results.
 */
package com.fenvolia.taskerm.action.audio

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.function.DoNotDisturbCategory
import com.fenvolia.taskerm.function.DoNotDisturbEnum
import com.fenvolia.taskerm.function.DoNotDisturbSenders
import com.fenvolia.taskerm.function.DoNotDisturbSuppressedEffect
import com.fenvolia.taskerm.function.SetNotificationPolicy
import com.fenvolia.taskerm.helper.actions.execute.ExecuteAction
import com.fenvolia.taskerm.notification.NotificationListenerSettingsAction
import com.fenvolia.taskerm.notification.getNotificationManager
import com.fenvolia.taskerm.util.AndroidVersions
import com.fenvolia.taskerm.util.CollectionUtil
import com.fenvolia.taskerm.util.ErrorResult
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.SuccessResult
import com.fenvolia.taskerm.util.fromMessage
import com.fenvolia.taskerm.util.success
import java.util.Locale
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.DoNotDisturb
import net.ixletro.android.taskerm.ExecuteService
import net.ixletro.android.taskerm.TaskerLog
import net.ixletro.android.taskerm.fromDndMode
import net.ixletro.android.taskerm.toDndMode

class DoNotDisturbExecution(
    service: ExecuteService,
    action: Action,
    taskVars: Bundle,
    actionBase: AbstractTaskerAction<DoNotDisturbArgs, *, *>
) : ExecuteAction<DoNotDisturbArgs>(
    service,
    action,
    taskVars,
    actionBase
) {
    /**
     * Picks the first sender whose id exactly equals value; a null value or an id with no match
     * gives null.
     */
    private fun getSendersFromValue(value: Int?) =
        if (value == null) null else DoNotDisturbSenders.values().firstOrNull { it.id == value }

    /**
     * Decodes a bitmask by keeping each category whose id flag CollectionUtil.isFlagSet reports as
     * set in value, in enum declaration order; a null value gives null rather than an empty array.
     */
    private fun getCategoriesFromValue(value: Int?) =
        if (value == null) null else DoNotDisturbCategory.values()
            .filter { CollectionUtil.isFlagSet(value, it.id) }.toTypedArray()

    /**
     * Same bitmask decoding as the categories helper, applied to the suppressed visual effect ids.
     */
    private fun getSuppressedEffectsFromValue(value: Int?) =
        if (value == null) null else DoNotDisturbSuppressedEffect.values()
            .filter { CollectionUtil.isFlagSet(value, it.id) }.toTypedArray()

    // Matches each comma-separated item against the enum descriptions, in US English or the current locale
    private fun <T : DoNotDisturbEnum> parseEnumList(items: Array<T>, flatValue: String) =
        flatValue.split(",").map { flattenedItem ->
            items.firstOrNull {
                // Split items are not trimmed, so a space after a comma stays part of the compared
                // text. Items matching no description are dropped by filterNotNull instead of
                // causing an error.
                CollectionUtil.getString(
                    it.description,
                    service,
                    Locale.US
                ) == flattenedItem
                        ||
                        CollectionUtil.getString(
                            it.description,
                            service,
                        ) == flattenedItem

            }
        }.filterNotNull()

    /**
     * Routes on the selected mode: Custom (when supported) writes a policy, Query reads one, and
     * any other mode sets a standard filter.
     */
    @TargetApi(Build.VERSION_CODES.N)
    override fun performAction(input: DoNotDisturbArgs): Result {
        // Unsupported devices fail before any mode is looked at, and a warning naming the action
        // label is logged.
        if (!DoNotDisturb.isSupported()) {
            val message = "${action.label}: don't have needed OS features"
            TaskerLog.logWarning("ActionSpecs", message)
            return ErrorResult(message)
        }
        // A null mode skips every branch and falls through to the "No mode selected" error.
        return input.mode?.let { mode ->
            if (AndroidVersions.checks.isCustomModeSupported() && mode == DoNotDisturbMode.Custom) {
                val flags = input.let {
                    SetNotificationPolicy.Companion.getFlagsString(
                        it.callersNotNull,
                        it.messageSendersNotNull,
                        it.let { parseEnumList(DoNotDisturbCategory.values(), it.categoriesNotNull) },
                        it.let {
                            parseEnumList(
                                DoNotDisturbSuppressedEffect.values(),
                                it.suppressedEffectsNotNull
                            )
                        },
                        it.repeatCallersNotNull
                    )
                }
                // Unlike the standard-mode branch, this path calls set without first checking
                // hasPolicyAccess.
                SetNotificationPolicy.Companion.getInputFromFlags(flags).set(service)
                SuccessResult()
            } else if (mode == DoNotDisturbMode.Query) {
                queryPolicy()
            }
            else {
                // The mode's ordinal is passed to toDndMode, so the declaration order of
                // DoNotDisturbMode decides which filter is set, and reordering its constants
                // changes the result.
                val acMode = toDndMode(mode.ordinal)
                TaskerLog.logInfo(
                    "ActionSpecs",
                    "cur mode: ${DoNotDisturb.modeName(DoNotDisturb.getCurrentMode(service))} wanted: ${DoNotDisturb.modeName(
                        acMode
                    )
                    }"
                )
                // Without access, a notification is shown under the action's event code that leads
                // to notification listener settings, and the filter is left unchanged.
                if (!DoNotDisturb.hasPolicyAccess(
                        service,
                        acMode
                    )
                ) {
                    service.helper.showNotification(
                        action.eventCode,
                        NotificationListenerSettingsAction(service)
                    )
                    ErrorResult("Notification listener not enabled?")
                } else {
                    DoNotDisturb.setFilter(service, acMode)
                    SuccessResult()
                }
            }
        } ?: ErrorResult("Do Not Disturb: No mode selected")
    }

    /**
     * Reports the current mode, call and message senders, allowed categories and suppressed
     * effects as an OutputDoNotDisturb success result.
     */
    @TargetApi(Build.VERSION_CODES.N)
    fun queryPolicy(): Result {
        val mode = CollectionUtil.enumFromValue(
            fromDndMode(DoNotDisturb.getCurrentMode(service)),
            DoNotDisturbMode::class.java
        )
        // If there is no NotificationManager or no policy, the query returns this error instead of
        // partial output.
        val policy = getNotificationManager(service)?.notificationPolicy
            ?: return "Could not get current DND status".fromMessage
        val currentCategories = getCategoriesFromValue(policy.priorityCategories)
            ?: return "Could not get current DND categories".fromMessage

        // A sender is reported as None whenever its category is not allowed, whatever the stored
        // sender value is. Otherwise the sender is null if its id matches no enum entry.
        val calls = if (!currentCategories.contains(DoNotDisturbCategory.Calls)) DoNotDisturbSenders.None else getSendersFromValue(policy.priorityCallSenders)
        val messages = if (!currentCategories.contains(DoNotDisturbCategory.Messages)) DoNotDisturbSenders.None else getSendersFromValue(policy.priorityMessageSenders)
        // If decoding suppressed effects throws, the field becomes null and the rest of the query
        // still succeeds.
        val suppressedEffects = CollectionUtil.tryOrNull { getSuppressedEffectsFromValue(policy.suppressedVisualEffects) }
        return OutputDoNotDisturb(
            mode,
            calls,
            messages,
            currentCategories,
            suppressedEffects
        ).success
    }


    override fun isAvailable() = false

    /**
     * The result code is always -1, taken from defaultValue.
     */
    override fun getResultCode(): Int = defaultValue


    private val defaultValue = -1
    private val notificationMode = 6
}
