/*
 * Reads the occurrences that the calendar provider expands from events within a time window,
 * sorted by start time. Each one is turned into local date-times and a list of the dates it
 * covers, for placing on days. Instance is @Serializable so a whole occurrence can be carried in
 * Route.Event.
 */
package com.calrivik.calendar

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable

/**
 * One occurrence of an event, in the system zone (UTC for all-day ones, whose end is the exclusive
 * midnight after the last day). spanDays lists the dates it covers.
 */
@Serializable
data class Instance(
    val id: Long,
    val eventID: Long,
    val eventTitle: String,
    val color: Int,
    val startDateTime: LocalDateTime,
    val endDateTime: LocalDateTime,
    val allDay: Boolean,
    val spanDays: List<LocalDate>,
) {
    companion object {
        private val projection = arrayOf(
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
        )

        fun getInstances(context: Context, start: Instant, end: Instant): List<Instance> {
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
                // The window's begin and end millis go into the Instances URI as path segments,
                // which selects the occurrences the provider returns.
                ContentUris.appendId(it, start.toEpochMilliseconds())
                ContentUris.appendId(it, end.toEpochMilliseconds())
            }.build()
            return context.contentResolver.query(uri, projection, null, null, CalendarContract.Instances.BEGIN)?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val allDay = c.getInt(6) == 1
                        // Timed occurrences are shown on the device's current clock. All-day ones
                        // use UTC so that their midnight bounds stay on date boundaries.
                        val zone = if (allDay) TimeZone.UTC else TimeZone.currentSystemDefault()
                        val startDateTime = Instant.fromEpochMilliseconds(c.getLong(4)).toLocalDateTime(zone)
                        val endDateTime = Instant.fromEpochMilliseconds(c.getLong(5)).toLocalDateTime(zone)
                        // Example: an all-day occurrence from D 00:00Z to D+1 00:00Z gives lastDay
                        // D and spanDays [D]. A timed one from 22:00 on D to 01:00 on D+1 gives
                        // [D, D+1].
                        val lastDay = if (allDay) endDateTime.date.minus(DatePeriod(days = 1)) else endDateTime.date
                        add(Instance(
                            id = c.getLong(0),
                            eventID = c.getLong(1),
                            eventTitle = c.getString(2) ?: "",
                            color = c.getInt(3),
                            startDateTime = startDateTime,
                            endDateTime = endDateTime,
                            allDay = allDay,
                            spanDays = (startDateTime.date..lastDay).toList(),
                        ))
                    }
                }
            } ?: emptyList()
        }
    }
}
