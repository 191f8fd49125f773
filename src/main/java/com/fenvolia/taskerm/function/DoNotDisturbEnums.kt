/*
 * Maps Do Not Disturb choices to NotificationManager.Policy values:
 * SetNotificationPolicy.getFlagsString ORs the category and suppressed-effect ids into bit masks
 * and uses a sender id as a single value.
 */
package com.fenvolia.taskerm.function

import android.app.NotificationManager.Policy
import net.ixletro.android.taskerm.R

/** A Do Not Disturb item shown to the user under its description (a string resource). */
interface DoNotDisturbEnum {
    /**
     * A string resource id, shown in the user's language.
     */
    val description: Int
}

/** What the policy lets through; id is the Policy.PRIORITY_CATEGORY_* flag. */
enum class DoNotDisturbCategory(val id: Int, override val description: Int) : DoNotDisturbEnum {
    /**
     * Each id is a single bit, so a list of categories combines with OR into one mask.
     */
    Reminders(Policy.PRIORITY_CATEGORY_REMINDERS, R.string.dnd_reminders),
    Events(Policy.PRIORITY_CATEGORY_EVENTS, R.string.dnd_events),
    Messages(Policy.PRIORITY_CATEGORY_MESSAGES, R.string.dnd_messages),
    Calls(Policy.PRIORITY_CATEGORY_CALLS, R.string.dnd_calls),
    RepeatCallers(Policy.PRIORITY_CATEGORY_REPEAT_CALLERS, R.string.dnd_repeat_callers),
    Alarms(Policy.PRIORITY_CATEGORY_ALARMS, R.string.dnd_alarms),
    Media(Policy.PRIORITY_CATEGORY_MEDIA, R.string.dnd_media),
    System(Policy.PRIORITY_CATEGORY_SYSTEM, R.string.dnd_system)
}

/** Who may get through with calls or messages; id is the Policy.PRIORITY_SENDERS_* value. */
enum class DoNotDisturbSenders(val id: Int) {
    Anyone(Policy.PRIORITY_SENDERS_ANY),
    Contacts(Policy.PRIORITY_SENDERS_CONTACTS),
    Starred(Policy.PRIORITY_SENDERS_STARRED),
    /**
     * -1 is no Policy value; getFlagsString never writes it, turning None into Anyone and clearing
     * the Calls or Messages category instead.
     */
    None(-1)
}

/** What is hidden of blocked notifications; id is the Policy.SUPPRESSED_EFFECT_* flag. */
enum class DoNotDisturbSuppressedEffect(val id: Int, override val description: Int) : DoNotDisturbEnum {
    /**
     * Bits as with the categories; getFlagsString ORs the listed ones into the suppressed-effects
     * mask.
     */
    FullScreenIntent(Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT, R.string.dnd_full_screen_intent),
    Lights(Policy.SUPPRESSED_EFFECT_LIGHTS, R.string.dnd_lights),
    Peek(Policy.SUPPRESSED_EFFECT_PEEK, R.string.dnd_peek),
    StatusBar(Policy.SUPPRESSED_EFFECT_STATUS_BAR, R.string.dnd_status_bar),
    Badge(Policy.SUPPRESSED_EFFECT_BADGE, R.string.dnd_badge),
    Ambient(Policy.SUPPRESSED_EFFECT_AMBIENT, R.string.dnd_ambient),
    NotificationList(Policy.SUPPRESSED_EFFECT_NOTIFICATION_LIST, R.string.dnd_notification_list)
}
