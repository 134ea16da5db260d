/*
 * Maps events in both directions between the calendar provider's Events rows and the user-facing
 * Event. getAllEvents reads rows into display date-times, and toContentValues turns an Event back
 * into a row for insert or update. The two sides must agree on the same rules. All-day events use
 * UTC, and their stored end is the exclusive midnight after the last day, shown as the inclusive
 * last date. Repeating rows hold DURATION and RRULE with DTEND cleared, and the reader rebuilds
 * the end from DURATION.
 */
package com.calrivik.calendar

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * An event as the user sees it: the display date-times are in the event's own zone (UTC for
 * all-day events), and an all-day event's end date is inclusive, so a one-day event starts and
 * ends on the same date.
 */
data class Event(
    val id: Long?,
    val title: String,
    val description: String,
    val location: String,
    val calendarID: Long,
    val color: Int?,
    val startDateTimeDisplay: LocalDateTime,
    val endDateTimeDisplay: LocalDateTime,
    val allDay: Boolean,
    val timezone: String,
    val rrule: RRule?,
) {
    companion object {
        /**
         * The cursor indexes in getAllEvents follow this order, so adding or moving a column means
         * renumbering them.
         */
        private val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.EVENT_COLOR,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.RRULE,
        )

        fun getAllEvents(context: Context): List<Event> =
            context.contentResolver.query(CalendarContract.Events.CONTENT_URI, projection, null, null, null)?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val allDay = c.getInt(9) == 1
                        // All-day rows are read in UTC whatever EVENT_TIMEZONE says, and a timed
                        // row with no zone also falls back to UTC.
                        val timezone = if (allDay) "UTC" else c.getString(10) ?: "UTC"
                        // TimeZone.of throws on a zone id it does not know, which fails the whole
                        // read.
                        val zone = TimeZone.of(timezone)
                        val start = Instant.fromEpochMilliseconds(c.getLong(6))
                        // Repeating events store a DURATION in place of DTEND
                        val end = if (c.isNull(7)) start + Duration.parseIsoString(c.getString(8))
                            else Instant.fromEpochMilliseconds(c.getLong(7))
                        // Example: a one-day all-day row on day D is stored from D 00:00Z to D+1
                        // 00:00Z, so it is read as starting and ending on D at 00:00.
                        val endDisplay = end.toLocalDateTime(zone)
                        add(Event(
                            id = c.getLong(0),
                            title = c.getString(1) ?: "",
                            description = c.getString(2) ?: "",
                            location = c.getString(3) ?: "",
                            calendarID = c.getLong(4),
                            color = if (c.isNull(5)) null else c.getInt(5),
                            startDateTimeDisplay = start.toLocalDateTime(zone),
                            // The stored all-day end is the midnight after the last day
                            endDateTimeDisplay = if (allDay) endDisplay.date.minus(DatePeriod(days = 1)).atTime(endDisplay.time) else endDisplay,
                            allDay = allDay,
                            timezone = timezone,
                            rrule = c.getString(11)?.let { RRule.parse(it) },
                        ))
                    }
                }
            } ?: emptyList()
    }
}

/**
 * The provider row of an event in calendarId, as both an import and the editor store it.
 */
fun Event.toContentValues(calendarId: Long): ContentValues = let {
    // The display date-time is turned back into an instant in the event's zone, or in UTC for
    // all-day events. This is the reverse of getAllEvents, so a row read and written again keeps
    // the same instants.
    ContentValues().apply {
        put(CalendarContract.Events.TITLE, it.title)
        put(CalendarContract.Events.DESCRIPTION, it.description)
        put(CalendarContract.Events.EVENT_LOCATION, it.location)
        put(CalendarContract.Events.CALENDAR_ID, calendarId)
        val startDate = it.startDateTimeDisplay.date
        val startTime = it.startDateTimeDisplay.time
        val endDate = it.endDateTimeDisplay.date
        val endTime = it.endDateTimeDisplay.time
        // All-day rows go in as UTC so their stored instants fall on midnight
        // boundaries, as the calendar provider expects for all-day events.
        val timezone = if(it.allDay) "UTC" else it.timezone
        // TimeZone.of throws on an unknown zone id, which aborts the whole
        // import.
        val startDateTime = startDate.atTime(startTime).toInstant(TimeZone.of(timezone)).toEpochMilliseconds()
        // For a one-day all-day event on day D, both instants are D 00:00Z, so the start and end
        // millis are equal before the adjustments below.
        val endDateTime = endDate.atTime(endTime).toInstant(TimeZone.of(timezone)).toEpochMilliseconds()
        put(CalendarContract.Events.DTSTART, startDateTime)
        // Recurring events store a duration instead of an end time
        if(it.rrule != null) {
            // DTEND is cleared so the recurring row holds only DURATION and
            // RRULE.
            put(CalendarContract.Events.DTEND, null as Long?)
            // Example: a timed event from 09:00 to 10:00 spans 3600000 ms, which is stored as
            // "PT1H". An all-day event from D to D+2 spans 2 days, plus 1, which is stored as
            // "PT72H".
            var duration = (endDateTime - startDateTime).milliseconds
            if (it.allDay) {
                // For all-day events the end date is treated as inclusive, so
                // one day is added. For example, a single-day event has a span
                // of 0 ms, which becomes "PT24H".
                duration += 1.days
            }
            put(CalendarContract.Events.DURATION, duration.toIsoString())
            put(CalendarContract.Events.RRULE, it.rrule.asString(startDate))
        } else {
            // The inclusive all-day end date is stored as the midnight after it, as above
            put(CalendarContract.Events.DTEND, if (it.allDay) endDateTime + 1.days.inWholeMilliseconds else endDateTime)
            // The unused fields are set to null explicitly, so each row
            // carries the same set of columns.
            put(CalendarContract.Events.DURATION, null as String?)
            put(CalendarContract.Events.RRULE, null as String?)
        }
        // ALL_DAY and EVENT_TIMEZONE use the same all-day test as the instants above, so an
        // all-day row always says UTC.
        put(CalendarContract.Events.ALL_DAY, if(it.allDay) 1 else 0)
        put(CalendarContract.Events.EVENT_TIMEZONE, timezone)
    }
}
