package com.fenvolia.taskerm.action.audio

/** Input of the Notification Channels action: the channel to describe, or none for all. */
class NotificationChannelsArgs(val channelId: String?)
