/*
 * Describes a setting value together with the table it lives in. ValuedSetting writes it directly
 * through Settings. SecureSettings instead sends a broadcast to the settings helper package, with
 * the table name, the setting name and the value as extras.
 */
package com.fenvolia.taskerm.securesettings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import io.reactivex.Single
import net.ixletro.android.tasker.SETTINGS_PACKAGE
import net.ixletro.android.taskerm.TaskerLog

/**
 * The three tables of android.provider.Settings; write picks the matching putString for each.
 */
enum class SettingsType { System, Secure, Global }

/** A value for a system setting, for Android versions minSdk to maxSdk. */
class ValuedSetting(
    val type: SettingsType,
    val name: String,
    val value: String,
    val isDefault: Boolean,
    val minSdk: Int,
    val maxSdk: Int
) {
    /**
     * Without a range the value applies to every API level, from 0 up to Int.MAX_VALUE.
     */
    constructor(type: SettingsType, name: String, value: String, isDefault: Boolean) : this(type, name, value, isDefault, 0, Int.MAX_VALUE)

    // Writes the value when the app may write that table itself.
    fun write(context: Context): Boolean = try {
        val cr = context.contentResolver
        // The result of putString is returned, so false means the provider did not store the
        // value.
        when (type) {
            SettingsType.System -> Settings.System.putString(cr, name, value)
            SettingsType.Secure -> Settings.Secure.putString(cr, name, value)
            SettingsType.Global -> Settings.Global.putString(cr, name, value)
        }
    } catch (e: Exception) {
        // Writes the app has no permission for throw, for example a SecurityException. They are
        // logged and count as a failure.
        TaskerLog.logWarning("Settings", "$type $name: $e")
        false
    }
}

/** Changes settings the app may not write itself, through the settings helper app. */
object SecureSettings {
    /**
     * The Single emits true once the broadcast is sent; whether the helper applied the setting is
     * not reported back.
     */
    @JvmStatic
    fun enable(context: Context, setting: ValuedSetting): Single<Boolean> = Single.fromCallable {
        // setPackage limits delivery to the helper app. The type goes by its enum name, for
        // example "Secure".
        context.sendBroadcast(
            Intent("$SETTINGS_PACKAGE.SET_SETTING").setPackage(SETTINGS_PACKAGE)
                .putExtra("type", setting.type.name).putExtra("name", setting.name).putExtra("value", setting.value)
        )
        true
    }
}
