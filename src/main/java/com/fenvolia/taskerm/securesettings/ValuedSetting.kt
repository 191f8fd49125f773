package com.fenvolia.taskerm.securesettings

import android.content.Context
import android.provider.Settings
import net.ixletro.android.taskerm.TaskerLog



/**
 * A value for one setting of a table, written with putInt when int is set, else as text.
 */
class ValuedSetting(val table: SettingsTable, val name: String, val value: String, val int: Boolean) {

    fun write(context: Context): Boolean = try {
        val cr = context.contentResolver
        when (table) {
            SettingsTable.System -> if (int) Settings.System.putInt(cr, name, value.toInt()) else Settings.System.putString(cr, name, value)
            SettingsTable.Secure -> if (int) Settings.Secure.putInt(cr, name, value.toInt()) else Settings.Secure.putString(cr, name, value)
            SettingsTable.Global -> if (int) Settings.Global.putInt(cr, name, value.toInt()) else Settings.Global.putString(cr, name, value)
        }
    } catch (e: Exception) {
        TaskerLog.logWarning("Settings", "$table $name: $e")
        false
    }
}
