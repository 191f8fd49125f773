package com.fenvolia.taskerm.securesettings

// the settings table, under the name the setting actions use
typealias SettingsTable = SettingsType
