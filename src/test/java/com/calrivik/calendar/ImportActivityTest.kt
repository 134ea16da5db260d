/*
 * Runs ImportActivity end to end under Robolectric. An .ics text is written to a temp file and
 * opened with ACTION_VIEW. The screen offers only writable calendars, and pressing Import writes
 * rows to the calendar provider and then starts MainActivity. setUp gives each test a writable
 * Work calendar and a read-only Shared one, so the calendar choice can be checked for filtering.
 */
package com.calrivik.calendar

import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ImportActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Dates are built from today so that the imported events fall in the week MainActivity shows
     * when it starts.
     */
    private val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    private val basic = LocalDate.Formats.ISO_BASIC
    private var work = 0L

    @Before
    fun setUp() {
        Phone.install()
        work = Phone.addCalendar("Work")
        Phone.addCalendar("Shared", access = CalendarContract.Calendars.CAL_ACCESS_READ)
    }

    private fun open(ics: String): ActivityScenario<ImportActivity> {
        val file = File.createTempFile("events", ".ics").apply { writeText(ics) }
        // The intent carries the file's Uri as its data and names ImportActivity as its explicit
        // component.
        return ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(file), Phone.app, ImportActivity::class.java))
    }

    @Test
    fun importsTheFilesEventsIntoTheChosenCalendar() {
        // ISO_BASIC writes a date as yyyyMMdd, the form that DATE and DATE-TIME values in the file
        // use.
        val day = basic.format(today)
        val ics = """
            BEGIN:VCALENDAR
            BEGIN:VEVENT
            SUMMARY:Standup
            DTSTART;TZID=Europe/Berlin:${day}T030000
            DTEND;TZID=Europe/Berlin:${day}T033000
            END:VEVENT
            BEGIN:VEVENT
            SUMMARY:Holiday
            DTSTART;VALUE=DATE:$day
            DTEND;VALUE=DATE:${basic.format(today.plus(DatePeriod(days = 1)))}
            END:VEVENT
            BEGIN:VEVENT
            SUMMARY:Gym
            DTSTART:${day}T010000Z
            DTEND:${day}T020000Z
            RRULE:FREQ=WEEKLY;UNTIL=${basic.format(today.plus(DatePeriod(days = 30)))}
            END:VEVENT
            END:VCALENDAR
        """.trimIndent()
        Phone.grant()
        open(ics).use { scenario ->
            compose.onNodeWithText("Work").assertIsDisplayed()
            // Shared has CAL_ACCESS_READ only, so it is not offered as a place to import into.
            compose.onNodeWithText("Shared").assertDoesNotExist()
            compose.onNodeWithText("Standup").assertIsDisplayed()
            compose.onNodeWithText("Import").performClick()
            // After Import, the activity starts MainActivity, which Robolectric records as the
            // next started activity.
            assertEquals(MainActivity::class.java.name, shadowOf(Phone.app).nextStartedActivity.component!!.className)
        }
        val berlin = TimeZone.of("Europe/Berlin")
        // All-day rows are stored at UTC midnight whatever the system zone is. Holiday therefore
        // spans midnight to midnight plus 86,400,000 ms, which is one day, and has allDay set to
        // "1".
        val midnight = today.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
        assertEquals(listOf(
            listOf("Standup", today.at(3).toInstant(berlin).toEpochMilliseconds(), today.at(3, 30).toInstant(berlin).toEpochMilliseconds(), null, null, "0", "Europe/Berlin"),
            listOf("Holiday", midnight, midnight + 86_400_000, null, null, "1", "UTC"),
            listOf("Gym", midnight + 3_600_000, null, "PT1H", "FREQ=WEEKLY;INTERVAL=1;UNTIL=" + basic.format(today.plus(DatePeriod(days = 30))), "0", "UTC"),
        ).map { row -> row.map { it?.toString() } }, Phone.rows(CalendarContract.Events.CONTENT_URI, "title", "dtstart", "dtend", "duration", "rrule", "allDay", "eventTimezone").map { it.values.toList() })
        Phone.start().use {
            for (title in listOf("Standup", "Holiday", "Gym")) compose.onNodeWithText(title).assertExists()
        }
    }

    @Test
    fun aFileWithoutEventsImportsNothing() {
        Phone.grant()
        open("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n").use {
            // A file with no VEVENT still opens with a count of zero, and pressing Import adds no
            // event rows.
            compose.onNodeWithText("Import 0 events").assertIsDisplayed()
            compose.onNodeWithText("Import").performClick()
        }
        assertEquals(emptyList<Any>(), Phone.rows(CalendarContract.Events.CONTENT_URI, "_id"))
    }
}
