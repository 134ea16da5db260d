/*
 * Fixtures shared by the Robolectric tests. Phone registers the stub calendar provider and a
 * synchronous WorkManager, adds calendars and events through the app's ContentResolver, reads rows
 * back as column-to-string maps, and launches MainActivity with calendar permissions. install must
 * run before the other calls, so that inserts reach the stub provider and enqueued work runs on a
 * test WorkManager. LocalDate.at builds the LocalDateTime values used throughout.
 */
package com.calrivik.calendar

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.CalendarProvider

/**
 * The phone under test: the stand-in provider, calendars and events in it, and the app started.
 */
object Phone {
    /**
     * A getter, so every read fetches the current application context.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val resolver get() = app.contentResolver

    /** The stand-in provider, and WorkManager as the app's startup provider would start it on the phone. */
    fun install() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        // SynchronousExecutor runs enqueued work on the calling thread instead of a background
        // pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Returns the id parsed from the inserted row's URI. The !! fails the test if the insert
     * returns no URI.
     */
    fun addCalendar(name: String, color: Int = BLUE, access: Int = CalendarContract.Calendars.CAL_ACCESS_OWNER, account: String = "Local"): Long =
        ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, account)
            put(CalendarContract.Calendars.NAME, name)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.CALENDAR_COLOR, color)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, access)
            put(CalendarContract.Calendars.VISIBLE, 1)
        })!!)

    /** A timed event in the system zone, or an all-day one in UTC, stored as given. */
    fun addEvent(calendarId: Long, title: String, start: LocalDateTime, end: LocalDateTime, allDay: Boolean = false,
                 rrule: String? = null, color: Int? = null, description: String = "", location: String = ""): Long {
        // All-day events are stored in UTC and timed ones in the device zone, as the app itself
        // stores them.
        val zone = if (allDay) TimeZone.UTC else TimeZone.currentSystemDefault()
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DESCRIPTION, description)
            put(CalendarContract.Events.EVENT_LOCATION, location)
            put(CalendarContract.Events.DTSTART, start.toInstant(zone).toEpochMilliseconds())
            // A repeating row gets DURATION instead of DTEND, and 07:00 to 08:00 becomes "PT1H". A
            // single event gets its end instant in milliseconds.
            if (rrule == null) put(CalendarContract.Events.DTEND, end.toInstant(zone).toEpochMilliseconds())
            else put(CalendarContract.Events.DURATION, (end.toInstant(zone) - start.toInstant(zone)).toIsoString())
            put(CalendarContract.Events.RRULE, rrule)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            put(CalendarContract.Events.EVENT_TIMEZONE, zone.id)
            // EVENT_COLOR is set only when a colour is given; otherwise instances take the
            // calendar's colour.
            if (color != null) put(CalendarContract.Events.EVENT_COLOR, color)
        }
        return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values)!!)
    }

    /** The stored rows of a table, column name to value. */
    fun rows(table: android.net.Uri, vararg columns: String): List<Map<String, String?>> =
        resolver.query(table, arrayOf(*columns), null, null, "_id")!!.use { c ->
            buildList { while (c.moveToNext()) add(columns.indices.associate { columns[it] to c.getString(it) }) }
        }

    /**
     * Grants the two calendar permissions on the shadow application, so MainActivity sees them as
     * granted.
     */
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    /**
     * Callers close the returned scenario, as the tests do with use.
     */
    fun start(): ActivityScenario<MainActivity> {
        grant()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The same value as the add-calendar dialog's default swatch.
     */
    const val BLUE = 0xFF2196F3.toInt()
}

/**
 * Seconds and nanoseconds are zero, and minute defaults to 0, so at(9) is 09:00.
 */
fun LocalDate.at(hour: Int, minute: Int = 0) = LocalDateTime(year, month, day, hour, minute)
