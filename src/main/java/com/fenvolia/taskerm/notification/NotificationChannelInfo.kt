package com.fenvolia.taskerm.notification

class NotificationChannelInfo(val id: String, val name: String, val description: String)
