package com.fenvolia.taskerm.adb

/**
 * A call of a service method, with its parameters, ready to be made into a command.
 */
class ServiceRequest(val service: AdbServicePreMade, val params: Array<Any>)
