/*
 * Names the settings helper's package and checks, through AppInfo, whether it is installed.
 */
package net.ixletro.android.tasker

import android.content.Context
import net.ixletro.android.taskerm.AppInfo

const val SETTINGS_PACKAGE = "net.ixletro.android.tasker.settings"

fun isSettingsServiceInstalled(context: Context): Boolean = AppInfo.isPackageInstalled(context.packageManager, SETTINGS_PACKAGE)
