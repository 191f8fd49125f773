package com.fenvolia.taskerm.securesettings

enum class SettingsTable { System, Secure, Global }
