/*
 * Carries out Force Rotation in one of two ways. The overlay way first restores the system
 * rotation settings, then has the shared RotationOverlay apply the orientation and waits for it.
 * The alternative way removes any overlay and writes user_rotation together with the mode's
 * auto-rotate setting. Off undoes both.
 */
package com.fenvolia.taskerm.action.display

import com.fenvolia.taskerm.action.setting.ActionCustomSettingBase
import com.fenvolia.taskerm.helper.actions.execute.BaseSettingAction
import com.fenvolia.taskerm.securesettings.SettingsTable
import com.fenvolia.taskerm.securesettings.ValuedSetting
import com.fenvolia.taskerm.util.ErrorResult
import com.fenvolia.taskerm.util.Result
import com.fenvolia.taskerm.util.SuccessResult
import com.fenvolia.taskerm.util.isTrue
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

class ForceRotationExecute(service: ExecuteService, action: Action, actionBase: ForceRotationAction) : BaseSettingAction<InputForceRotation>(service, action, actionBase) {

    override fun execute(input: InputForceRotation): Result {
        val forceRotationMode = input.forceRotationMode
        return if (forceRotationMode != null) {
            // Off restores the saved rotation setting and removes any overlay.
            val reset = forceRotationMode == ScreenOrientation.Off
            if (reset) {
                // Off writes auto-rotate on and user_rotation 0, then sets the overlay to Off and
                // drops it.
                restoreAutoRotation()
                removeOverlay()
                SuccessResult()
            } else {
                // The alternative method removes any overlay first, then writes the system
                // rotation setting.
                if (input.alternativeMethod.isTrue) {
                    removeOverlay()
                    executeWithMode(forceRotationMode)
                } else {
                    // Restores auto-rotation so that settings left by an alternative-method run
                    // don't stay in force under the overlay.
                    restoreAutoRotation()
                    // One overlay is kept in ActionHolder.current, so later runs update that
                    // overlay or remove it.
                    if (ActionHolder.current == null && !reset) {
                        ActionHolder.current = RotationOverlay(service)
                    }
                    try {
                        // blockingAwait holds this thread until the overlay's Completable ends; an
                        // error from it is returned as an ErrorResult rather than thrown.
                        ActionHolder.current?.applyMode(forceRotationMode)?.blockingAwait()
                    } catch (e: Exception) {
                        return ErrorResult(e)
                    }
                    if (reset) removeOverlay()
                    SuccessResult()
                }

            }
        } else ErrorResult("No value to set")
    }

    private fun executeWithMode(mode: ScreenOrientation): Result {
        // The secure setting is read using the mode ordinal as its key, and the mode's
        // settingValue is written to user_rotation.
        val actionBase = actionBase as ActionCustomSettingBase<InputForceRotation>
        // For example, ReverseLandscape reads the setting under key "4", which turns auto-rotate
        // off, and writes user_rotation 3; a key with no entry passes null.
        return applySettings(
            actionBase.readSecureSetting(service, mode.ordinal.toString()),
            ValuedSetting(SettingsTable.System, "user_rotation", mode.settingValue.toString(), false)
        )
    }

    /**
     * Clearing the holder makes the next overlay run build a new RotationOverlay.
     */
    private fun removeOverlay() {
        // The overlay is set back to an unspecified orientation before the reference is dropped;
        // when there is no overlay this does nothing.
        ActionHolder.current?.applyMode(ScreenOrientation.Off)?.blockingAwait()
        ActionHolder.current = null
    }

    private fun restoreAutoRotation() {
        // The Result of writing the Off settings is ignored.
        executeWithMode(ScreenOrientation.Off)
    }
}
