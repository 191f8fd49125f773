/*
 * Exposes one of the app's notification channels as output variables under the nc prefix, each
 * read through an annotated getter.
 */
package com.fenvolia.taskerm.action.audio

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import com.fenvolia.taskerm.inputoutput.TaskerOutputObject
import com.fenvolia.taskerm.inputoutput.TaskerOutputVariable
import com.fenvolia.taskerm.notification.NotificationChannelHelper

/** One of the app's notification channels as action output: %nc_id, %nc_name, ... */
@TaskerOutputObject(varPrefix = "nc")
@TargetApi(Build.VERSION_CODES.O)
class NotificationChannelInfoForAction(context: Context, channelId: String) {
    /**
     * The channel is looked up once, when the object is built; when the helper finds none, every
     * getter below gives null.
     */
    private val channel = NotificationChannelHelper.getChannel(context, channelId)

    @get:TaskerOutputVariable(name = "id", labelResIdName = "word_id")
    val id: String? get() = channel?.id

    /**
     * The channel name is a CharSequence, so it is turned into a String for the variable.
     */
    @get:TaskerOutputVariable(name = "name", labelResIdName = "word_name")
    val name: String? get() = channel?.name?.toString()

    @get:TaskerOutputVariable(name = "description", labelResIdName = "word_description")
    val description: String? get() = channel?.description

    @get:TaskerOutputVariable(name = "importance", labelResIdName = "word_importance")
    val importance: Int? get() = channel?.importance
}
