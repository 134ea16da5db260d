package com.calrivik.calendar

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calrivik.calendar.ui.theme.CalendarTheme
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

class ImportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val events = remember { mutableStateOf<List<Event>>(listOf()) }
            val calendars = remember { mutableStateOf<List<Calendar>>(listOf()) }
            // Runs once per composition, so the file is parsed only once.
            LaunchedEffect(Unit) {
                calendars.value = Calendar.getAllCalendars(this@ImportActivity)
                // With no data URI or no stream, the event list stays empty.
                intent.data?.let { uri ->
                    contentResolver.openInputStream(uri)
                }?.let { stream ->
                    events.value = parseICSFile(stream)
                    println(events.value)
                }
            }
            CalendarTheme {
                ImportScreen(events.value, calendars.value, onImport = { calendarId ->
                    val eventList = events.value
                    val contentValues = eventList.map {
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
                            val endDateTime = endDate.atTime(endTime).toInstant(TimeZone.of(timezone)).toEpochMilliseconds()
                            put(CalendarContract.Events.DTSTART, startDateTime)
                            // Recurring events store a duration instead of an end time
                            if(it.rrule != null) {
                                // DTEND is cleared so the recurring row holds only DURATION and
                                // RRULE.
                                put(CalendarContract.Events.DTEND, null as Long?)
                                var duration = (endDateTime - startDateTime).milliseconds
                                if (it.allDay) {
                                    // For all-day events the end date is treated as inclusive, so
                                    // one day is added. For example, a single-day event has a span
                                    // of 0 ms, which becomes "PT24H".
                                    duration += 1.days
                                }
                                put(CalendarContract.Events.DURATION, duration.toIsoString())
                                put(CalendarContract.Events.RRULE, it.rrule!!.asString(startDate, TimeZone.of(timezone)))
                            } else {
                                put(CalendarContract.Events.DTEND, endDateTime)
                                // The unused fields are set to null explicitly, so each row
                                // carries the same set of columns.
                                put(CalendarContract.Events.DURATION, null as String?)
                                put(CalendarContract.Events.RRULE, null as String?)
                            }
                            put(CalendarContract.Events.ALL_DAY, if(it.allDay) 1 else 0)
                            put(CalendarContract.Events.EVENT_TIMEZONE, timezone)
                        }
                    }.toTypedArray()
                    contentResolver.bulkInsert(CalendarContract.Events.CONTENT_URI, contentValues)
                    startActivity(Intent(this, MainActivity::class.java))

                    finish()
                })
            }
        }
    }
}
