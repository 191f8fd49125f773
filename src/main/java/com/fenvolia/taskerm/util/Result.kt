package com.fenvolia.taskerm.util

/**
 * Outcome of a request to another component: success, or the error text.
 */
class Result(val isSuccess: Boolean, val error: String?)
