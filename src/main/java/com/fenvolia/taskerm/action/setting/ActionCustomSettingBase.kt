/*
 * Base for actions that write system settings. A subclass maps each choice's key to the
 * ValuedSetting that goes with it, and readSecureSetting looks a key up, giving null for an
 * unknown one.
 */
package com.fenvolia.taskerm.action.setting

import android.content.Context
import com.fenvolia.taskerm.action.AbstractTaskerAction
import com.fenvolia.taskerm.securesettings.ValuedSetting

/**
 * An action that writes system settings: besides its own value it keeps, by key, the settings
 * that go with each choice.
 */
abstract class ActionCustomSettingBase<T> : AbstractTaskerAction<T, Unit, Unit>() {

    protected abstract fun getSettings(context: Context): Map<String, ValuedSetting>

    fun readSecureSetting(context: Context, key: String): ValuedSetting? = getSettings(context)[key]
}
