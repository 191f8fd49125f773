/*
 * Reads and writes a few user preferences in the default shared preferences: the wireless ADB port
 * and, for each tile slot, whether that tile may run while the device is locked.
 */
package com.fenvolia.taskerm.settings

import android.content.Context
import net.ixletro.android.taskerm.Utils

/**
 * The port of wireless ADB on this device, as set by the user; 5555 unless set.
 */
fun getAdbWifiPort(context: Context): Int = Utils.getDefaultPrefs(context).getInt("adbWifiPort", 5555)

object ActionErrorSettings {

    // The call is qualified because the plain name would resolve to this method itself.
    @JvmStatic
    fun getAdbWifiPort(context: Context): Int = com.fenvolia.taskerm.settings.getAdbWifiPort(context)

    // Whether the tile in that slot may run its task with the device locked.
    @JvmStatic
    fun setCanUseLockDevice(context: Context, slot: Int, canUse: Boolean) {
        // The key is built from the slot, so slot 2 gives "tile2LockDevice"; apply saves in the
        // background.
        Utils.getDefaultPrefs(context).edit().putBoolean("tile${slot}LockDevice", canUse).apply()
    }
}
