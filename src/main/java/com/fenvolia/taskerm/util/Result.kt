package com.fenvolia.taskerm.util

/**
 * Outcome of a request to another component: success, or the error text.
 */
open class Result(val isSuccess: Boolean, val error: String?)

class SuccessResult : Result(true, null)

class ErrorResult(val message: String) : Result(false, message) {
    constructor(e: Throwable) : this(e.message ?: e.toString())
}
