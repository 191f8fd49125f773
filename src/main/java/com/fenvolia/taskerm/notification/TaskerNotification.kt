package com.fenvolia.taskerm.notification

/**
 * A notification the app shows, as passed to a notification callback.
 */
class TaskerNotification
