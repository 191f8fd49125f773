/*
 * Pairs a system service's name with its AIDL interface, and finds a method's transaction code by
 * reflection to build a ServiceCall.
 */
package com.fenvolia.taskerm.adb

import com.fenvolia.taskerm.util.CollectionUtil

/**
 * A system service (its name in "service list", e.g. "activity") and its AIDL interface.
 */
class AidlService(val id: Int, val component: String, val interfaceName: String) {

    /**
     * The method's transaction code comes from the interface's Stub; null when it has none.
     */
    fun findMethod(methodName: String): ServiceCall? = CollectionUtil.tryOrNull {
        // Reads the static int TRANSACTION_<methodName> from the interface's nested Stub class,
        // opening private access first.
        Class.forName("$interfaceName\$Stub").getDeclaredField("TRANSACTION_$methodName")
            .apply { isAccessible = true }
            .getInt(null)
    }?.let { ServiceCall(component, it, methodName) }

    override fun toString() = "$component [$interfaceName]"
}
