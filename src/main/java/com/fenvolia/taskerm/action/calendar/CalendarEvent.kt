package com.fenvolia.taskerm.action.calendar

import androidx.annotation.Keep
import java.util.TimeZone

@Keep
data class CalendarEvent(
    var title: String?,
    var description: String?,
    var begin: String?,
    var end: String?,
    var eventLocation: String?,
    var allDay: String?,
    var eventTimezone: String?,
    var availability: String?,
    var calendar_id: String?,
    var calendar_displayName: String?,
    var originalAllDay: String?,
    var account_type: String?,
    var exrule: String?,
    var originalInstanceTime: String?,
    var allowedReminders: String?,
    var rrule: String?,
    var canOrganizerRespond: String?,
    var lastDate: String?,
    var visible: String?,
    var startDay: String?,
    var hasExtendedProperties: String?,
    var calendar_access_level: String?,
    var selfAttendeeStatus: String?,
    var allowedAvailability: String?,
    var eventColor_index: String?,
    @set:JvmName("setTheOrganizerBaby")
    var isOrganizer: String?,
    var _sync_id: String?,
    var calendar_color_index: String?,
    var _id: String?,
    var guestsCanInviteOthers: String?,
    var allowedAttendeeTypes: String?,
    var dtstart: String?,
    var guestsCanSeeGuests: String?,
    var exdate: String?,
    var ownerAccount: String?,
    var duration: String?,
    var guestsCanModify: String?,
    var rdate: String?,
    var maxReminders: String?,
    var isPrimary: String?,
    var account_name: String?,
    var endDay: String?,
    var calendar_color: String?,
    var endMinute: String?,
    var calendar_timezone: String?,
    var accessLevel: String?,
    var hasAlarm: String?,
    var uid2445: String?,
    var deleted: String?,
    var event_id: String?,
    var eventColor: String?,
    var organizer: String?,
    var eventStatus: String?,
    var customAppUri: String?,
    var canModifyTimeZone: String?,
    var eventEndTimezone: String?,
    var customAppPackage: String?,
    var original_sync_id: String?,
    var hasAttendeeData: String?,
    var displayColor: String?,
    var dtend: String?,
    var original_id: String?,
    var startMinute: String?
) {
    // begin shifted by the event time zone's current offset
    val beginUTC: Long?
        get() {
            // An ID TimeZone cannot parse, or none, gives GMT, so an unknown eventTimezone adds an
            // offset of 0. The offset is for the current instant, not for begin, so a
            // daylight-saving change between now and the event is not reflected.
            val offset = TimeZone.getTimeZone(
                eventTimezone ?: "GMT"
            ).getOffset(
                System.currentTimeMillis()
            )
            // A missing or non-numeric begin yields null. Example: begin "1000" with an offset of
            // +3600000 gives 3601000.
            return (begin?.toLongOrNull())?.plus(offset)
        }

    // end shifted by the event time zone's current offset
    val endUTC: Long?
        get() {
            val offset = TimeZone.getTimeZone(
                eventTimezone ?: "GMT"
            ).getOffset(
                System.currentTimeMillis()
            )
            // Same rule as beginUTC: a missing or non-numeric end yields null, otherwise end plus
            // the current offset.
            return (end?.toLongOrNull())?.plus(offset)
        }
}
