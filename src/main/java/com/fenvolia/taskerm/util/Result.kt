/*
 * Models an outcome as a success flag plus error text, with a subclass for each case and helpers
 * that build them. payload is null unless a subclass overrides it. Outcome takes its flag
 * separately and keeps any error object's toString(), so a single Outcome may carry both a payload
 * and an error.
 */
package com.fenvolia.taskerm.util

/**
 * Outcome of a request to another component or of an action: success, or the error text. A
 * successful action may carry a payload, its output.
 */
open class Result(val isSuccess: Boolean, val error: String?) {
    open val payload: Any? get() = null
}

class ErrorResult(message: String) : Result(false, message) {
    constructor(e: Throwable) : this(e.message ?: e.toString())
}

class SuccessResult(override val payload: Any? = null) : Result(true, null)

class Outcome(success: Boolean, override val payload: Any?, error: Any?) : Result(success, error?.toString())

val String.fromMessage: Result get() = ErrorResult(this)

val Any.success: Result get() = SuccessResult(this)

fun success(payload: Any?): Result = SuccessResult(payload)

fun fromMessage(message: String): Result = ErrorResult(message)
