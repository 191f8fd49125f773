package com.fenvolia.taskerm.util

/**
 * Outcome of a request to another component or of an action: success, or the error text.
 */
open class Result(val isSuccess: Boolean, val error: String?)

/**
 * Success; payload is the action's output object, if it has one.
 */
class SuccessResult(val payload: Any? = null) : Result(true, null)

class ErrorResult(val message: String) : Result(false, message) {
    constructor(t: Throwable) : this(t.message ?: t.toString())
}

fun success(payload: Any?): Result = SuccessResult(payload)

fun fromMessage(message: String): Result = ErrorResult(message)

val String.fromMessage: Result get() = ErrorResult(this)
