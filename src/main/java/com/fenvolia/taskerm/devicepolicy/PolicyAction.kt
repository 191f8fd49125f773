/*
 * Runs a device-policy call as the app's admin: subclasses implement perform, and callers call
 * run, which supplies the manager and the admin component. The companion checks a method name
 * against DevicePolicyManager by reflection.
 */
package com.fenvolia.taskerm.devicepolicy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.fenvolia.taskerm.util.CollectionUtil
import net.ixletro.android.taskerm.MyDeviceAdminReceiver

/**
 * Something done with DevicePolicyManager as the app's device admin.
 */
abstract class PolicyAction<T>(val context: Context) {

    abstract fun perform(devicePolicyManager: DevicePolicyManager, component: ComponentName): T

    fun run(): T = perform(MyDeviceAdminReceiver.getPolicyManager(context), MyDeviceAdminReceiver.getComponent(context))

    /**
     * Both checks look at public methods, inherited ones included, and any overload of the name
     * counts; isSupported also passes a method without parameters, since all() over nothing is
     * true.
     */
    companion object {
        // A public DevicePolicyManager method of that name.
        @JvmStatic
        fun isValidAction(name: String): Boolean = DevicePolicyManager::class.java.methods.any { it.name == name }

        // A method of that name whose parameters all convert from text.
        @JvmStatic
        fun isSupported(name: String): Boolean = DevicePolicyManager::class.java.methods.any { m ->
            m.name == name && m.parameterTypes.all { CollectionUtil.canConvertToType(it) }
        }
    }
}
