/*
 * UI tests that start MainActivity against the stub calendar provider and drive its screens with
 * the Compose test rule. Each test seeds rows through Phone and launches the activity with
 * calendar permissions granted. It then clicks through details, edit, recurrence and zone dialogs,
 * and finally checks both what is shown and the rows stored in the provider. The rule is the empty
 * kind because ActivityScenario, not the rule, launches the activity, and each scenario is closed
 * by use.
 */
package com.calrivik.calendar

import android.provider.CalendarContract
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.calendar.ui.dateFormat
import com.calrivik.calendar.ui.dialog.capitalcase
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.format
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EventScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Computed in the system zone, which is also the zone Phone.addEvent stores timed events in,
     * so the seeded times fall on this date.
     */
    private val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    private var work = 0L

    @Before
    fun setUp() {
        Phone.install()
        work = Phone.addCalendar("Work")
    }

    /**
     * Reads the stored event columns back as strings, ordered by _id.
     */
    private fun events() = Phone.rows(CalendarContract.Events.CONTENT_URI, "_id", "title", "dtstart", "dtend", "duration",
        "rrule", "allDay", "eventTimezone")

    // Its top bar's buttons: close, then edit and delete on a writable calendar
    private fun topBarButtons() = compose.onAllNodes(hasClickAction())

    @Test
    fun detailsShowTheEventAndDeleteRemovesIt() {
        // Description and location are set so the details screen has something to show for each of
        // them.
        Phone.addEvent(work, "Lunch", today.at(1), today.at(2, 30), description = "With Ann", location = "Cafe")
        Phone.start().use {
            compose.onNodeWithText("Lunch").performClick()
            compose.onNodeWithText("Work").assertIsDisplayed()
            // Uses the app's own dateRangeString so the expected text follows whatever format the
            // screen uses.
            compose.onNodeWithText(com.calrivik.calendar.ui.dateRangeString(today, today, today.at(1).time, today.at(2, 30).time, false)).assertIsDisplayed()
            compose.onNodeWithText("With Ann").assertIsDisplayed()
            compose.onNodeWithText("Cafe").assertIsDisplayed()
            // Index 0 closes the details. The event is then reopened, and index 2, delete, is
            // pressed.
            topBarButtons()[0].performClick()
            compose.onNodeWithText("Lunch").performClick()
            topBarButtons()[2].performClick()
            compose.onNodeWithText("Lunch").assertDoesNotExist()
            // Checks that delete removed the row from the provider, not just the list item.
            assertEquals(emptyList<Any>(), events())
        }
    }

    @Test
    fun aTwoDayAllDayEventShowsItsLastDay() {
        val tomorrow = today.plus(DatePeriod(days = 1))
        // The end is stored as the midnight after the last day, so a two-day event should display
        // as today to tomorrow.
        Phone.addEvent(work, "Trip", today.at(0), today.plus(DatePeriod(days = 2)).at(0), allDay = true)
        Phone.start().use {
            compose.onAllNodesWithText("Trip")[0].performClick()
            compose.onNodeWithText("${today.format(dateFormat)} - ${tomorrow.format(dateFormat)}").assertIsDisplayed()
        }
    }

    @Test
    fun aReadOnlyCalendarOffersNoEditOrDelete() {
        val shared = Phone.addCalendar("Shared", access = CalendarContract.Calendars.CAL_ACCESS_READ)
        Phone.addEvent(shared, "Talk", today.at(2), today.at(3))
        Phone.start().use {
            compose.onNodeWithText("Talk").performClick()
            compose.onNodeWithText("Shared").assertIsDisplayed()
            // With read access only, close is the sole clickable node left in the top bar.
            topBarButtons().assertCountEquals(1)
        }
    }

    @Test
    fun newRepeatingEventInAnotherZoneIsStoredAndShown() {
        // A Monday next month, chosen in the go-to-date dialog so that "+" starts there
        val first = LocalDate(today.year, today.month, 1).plus(DatePeriod(months = 1))
        // Moves to the first Monday on or after the first of next month. Monday has ordinal 0, so
        // a Monday first adds (7 - 0) % 7 = 0 days, and a Tuesday first adds 6.
        val monday = first.plus(DatePeriod(days = (7 - first.dayOfWeek.ordinal) % 7))
        Phone.start().use {
            compose.onNodeWithText("${today.month.name.take(3).capitalcase()} ${today.year}").performClick()
            compose.onNodeWithContentDescription("Change to next month").performClick()
            // Matched as a substring, because the node's text holds more than this date string.
            compose.onNodeWithText("${monday.month.name.capitalcase()} ${monday.day}, ${monday.year}", substring = true).performClick()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithContentDescription("Add event").performClick()
            // The zone field shows the system zone's id; opening it gives a dialog whose search
            // field narrows the list.
            compose.onNodeWithText(TimeZone.currentSystemDefault().id).performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Kolkata")
            compose.onNodeWithText("Asia/Kolkata").performClick()
            compose.onNodeWithText("Title").performTextInput("Yoga")
            compose.onNodeWithText("Repeat").performScrollTo().performClick()
            compose.onNodeWithText("Every 1 days").performScrollTo().performClick()
            compose.onNodeWithText("days ▼", substring = true).performClick()
            compose.onNodeWithText("weeks").performClick()
            // Replaces the interval with 2, now that the unit is weeks.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("2")
            compose.onNodeWithText("Mon").performClick()
            compose.onNodeWithText("Wed").performClick()
            compose.onNodeWithText("After #").performClick()
            compose.onNodeWithText("Occurrences").performTextReplacement("5")
            // Two Save nodes exist at this point, and filterToOne picks the repeat dialog's rather
            // than the screen's.
            compose.onAllNodesWithText("Save").filterToOne(hasAnyAncestor(isDialog())).performClick()
            compose.onNodeWithText("Every 2 weeks on Mon, Wed").assertExists()
            compose.onNodeWithText("Save").performClick()
            compose.onAllNodesWithText("Yoga").assertCountEquals(2) // Monday and Wednesday
        }
        val kolkata = TimeZone.of("Asia/Kolkata")
        // A repeating event is stored with DURATION and a null DTEND. Its start is 09:00 in
        // Kolkata, and the repeat settings become WEEKLY, INTERVAL=2, BYDAY=MO,WE and COUNT=5.
        assertEquals(listOf(mapOf("_id" to "1", "title" to "Yoga", "dtstart" to monday.at(9).toInstant(kolkata).toEpochMilliseconds().toString(),
            "dtend" to null, "duration" to "PT1H", "rrule" to "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5", "allDay" to "0",
            "eventTimezone" to "Asia/Kolkata")), events())
    }

    @Test
    fun allDayEventStoresUtcMidnights() {
        Phone.start().use {
            compose.onNodeWithContentDescription("Add event").performClick()
            compose.onNodeWithText("Title").performTextInput("Trip")
            compose.onNodeWithText("All-day").performClick()
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Trip").assertExists()
        }
        // An all-day event is stored as UTC midnights, whatever the device zone. The end is
        // 86,400,000 ms, one day, later.
        val midnight = today.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
        val row = events().single()
        assertEquals(listOf(midnight.toString(), (midnight + 86_400_000).toString(), "1", "UTC"),
            listOf(row["dtstart"], row["dtend"], row["allDay"], row["eventTimezone"]))
    }

    @Test
    fun editOpensTheEventFilledAndSavesThatEvent() {
        // Keeps the seeded row's id so that the stored row can be checked as updated rather than
        // replaced.
        val id = Phone.addEvent(work, "Lunch", today.at(1), today.at(2), location = "Cafe")
        Phone.start().use {
            compose.onNodeWithText("Lunch").performClick()
            // Index 1 is edit, present because the calendar is writable.
            topBarButtons()[1].performClick()
            compose.onNodeWithText("Location").assertTextContains("Cafe")
            compose.onNodeWithText("Title").performTextReplacement("Brunch")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Brunch").assertIsDisplayed()
        }
        val row = events().single()
        // The same _id with the new title shows that the edit updated that row in place.
        assertEquals(listOf(id.toString(), "Brunch"), listOf(row["_id"], row["title"]))
    }
}
