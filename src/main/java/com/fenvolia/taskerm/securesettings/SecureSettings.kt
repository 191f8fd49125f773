package com.fenvolia.taskerm.securesettings

import android.content.Context
import android.content.Intent
import io.reactivex.Single
import net.ixletro.android.tasker.SETTINGS_PACKAGE

enum class SettingsType { System, Secure, Global }

/** A value for a system setting, for Android versions minSdk to maxSdk. */
class ValuedSetting(
    val type: SettingsType,
    val name: String,
    val value: String,
    val isDefault: Boolean,
    val minSdk: Int,
    val maxSdk: Int
)

/** Changes settings the app may not write itself, through the settings helper app. */
object SecureSettings {
    @JvmStatic
    fun enable(context: Context, setting: ValuedSetting): Single<Boolean> = Single.fromCallable {
        context.sendBroadcast(
            Intent("$SETTINGS_PACKAGE.SET_SETTING").setPackage(SETTINGS_PACKAGE)
                .putExtra("type", setting.type.name).putExtra("name", setting.name).putExtra("value", setting.value)
        )
        true
    }
}
