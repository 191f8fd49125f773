/*
 * Defines Force Rotation: the orientations it can force, its input, the one overlay kept between
 * runs and the auto-rotate setting each orientation needs. ForceRotationExecute either drives that
 * overlay or writes the system rotation settings, taking the extra setting from getSettings by the
 * orientation's ordinal.
 */
package com.fenvolia.taskerm.action.display

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.fenvolia.taskerm.action.setting.ActionCustomSettingBase
import com.fenvolia.taskerm.securesettings.SettingsTable
import com.fenvolia.taskerm.securesettings.ValuedSetting
import net.ixletro.android.taskerm.Action
import net.ixletro.android.taskerm.ExecuteService

/**
 * Screen orientations to force: settingValue is the system's user_rotation, sensorValue the
 * window orientation an overlay asks for.
 */
enum class ScreenOrientation(val settingValue: Int, val sensorValue: Int) {
    Off(0, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    /**
     * Off and Portrait share user_rotation 0; they differ in the overlay orientation and in the
     * auto-rotate value getSettings gives them.
     */
    Portrait(0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    Landscape(1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    ReversePortrait(2, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
    ReverseLandscape(3, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
}

class InputForceRotation(val forceRotationMode: ScreenOrientation?, val alternativeMethod: Boolean?)

// The overlay of the latest Force Rotation run, kept until rotation is reset.
object ActionHolder {
    /**
     * Shared by every run in the process, so a later run finds the overlay an earlier run made.
     */
    var current: RotationOverlay? = null
}

/**
 * Force Rotation: arg 0 the orientation (ScreenOrientation order), arg 1 the alternative method
 * that writes the system rotation settings instead of adding an overlay.
 */
class ForceRotationAction : ActionCustomSettingBase<InputForceRotation>() {

    /**
     * An index outside 0 to 4 gives a null orientation, which the execution reports as an error.
     */
    override fun getInput(context: Context, action: Action, taskVars: Bundle) = InputForceRotation(
        ScreenOrientation.values().getOrNull(action.getIntArg(0).getIntValue(context, taskVars)),
        action.getBoolArg(1).resolve(context, taskVars)
    )

    override fun createExecution(service: ExecuteService, action: Action, taskVars: Bundle) = ForceRotationExecute(service, action, this)

    // A forced orientation turns auto-rotate off; Off turns it back on.
    override fun getSettings(context: Context): Map<String, ValuedSetting> =
        ScreenOrientation.values().associate {
            // Keys are ordinals as strings. For example, Landscape gives key "2" with
            // accelerometer_rotation "0".
            it.ordinal.toString() to ValuedSetting(SettingsTable.System, "accelerometer_rotation", if (it == ScreenOrientation.Off) "1" else "0", true)
        }
}
