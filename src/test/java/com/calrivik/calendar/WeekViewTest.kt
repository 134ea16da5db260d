/*
 * Tests MainActivity's week screen under Robolectric: the permission prompt, which events are
 * drawn and where, and moving between weeks by swipe and by the date dialog. Weeks run from Sunday
 * to Saturday. day(n) gives the n-th day of the week that contains today, so each test places its
 * events relative to the week on screen.
 */
package com.calrivik.calendar

import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.calendar.ui.dialog.capitalcase
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WeekViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    /**
     * DayOfWeek ordinals start with Monday at 0, so (ordinal + 1) % 7 is the number of days back
     * to Sunday. Wednesday, with ordinal 2, steps back 3 days, and Sunday, with ordinal 6, steps
     * back 0.
     */
    private val sunday = today.minus(DatePeriod(days = (today.dayOfWeek.ordinal + 1) % 7))
    private fun day(n: Int) = sunday.plus(DatePeriod(days = n))

    @Before
    fun setUp() {
        Phone.install()
    }

    @Test
    fun asksForCalendarPermissionsUntilGranted() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Grant Permissions").assertIsDisplayed()
            var first: Any? = null
            // The first request is made at launch, before any click.
            scenario.onActivity { first = shadowOf(it).lastRequestedPermission!! }
            // The button asks again
            compose.onNodeWithText("Grant Permissions").performClick()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission!!
                // A new request object shows that the button asked again rather than leaving only
                // the request made at launch.
                assertNotSame(first, request)
                assertEquals(listOf(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR), request.requestedPermissions.toList())
                Phone.grant()
                // IntArray(2) holds zeros, which is PERMISSION_GRANTED for both permissions, so
                // the week view with its SUN header appears.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
            }
            compose.onNodeWithText("SUN").assertIsDisplayed()
        }
    }

    @Test
    fun showsTheWeeksEventsOfVisibleCalendars() {
        val work = Phone.addCalendar("Work", color = 0xFF4CAF50.toInt())
        val hidden = Phone.addCalendar("Hidden")
        // The Hidden calendar is made invisible directly in the provider.
        Phone.resolver.update(CalendarContract.Calendars.CONTENT_URI, android.content.ContentValues().apply {
            put(CalendarContract.Calendars.VISIBLE, 0)
        }, "_id = ?", arrayOf(hidden.toString()))
        Phone.addEvent(work, "Standup", day(2).at(1), day(2).at(2, 30))
        Phone.addEvent(work, "Review", day(2).at(2), day(2).at(3))
        // An all-day event from Thursday's midnight to Friday's midnight.
        Phone.addEvent(work, "Holiday", day(4).at(0), day(5).at(0), allDay = true)
        Phone.addEvent(hidden, "Secret", day(3).at(9), day(3).at(10))
        // day(9) is the next week's Tuesday, outside the week on screen.
        Phone.addEvent(work, "Next week", day(9).at(9), day(9).at(10))
        Phone.start().use {
            // Each of the week's seven day numbers must appear in the header.
            for (n in 0..6) compose.onNodeWithText(day(n).day.toString()).assertIsDisplayed()
            compose.onNodeWithText("12 AM").assertIsDisplayed()
            compose.onNodeWithText("Holiday").assertIsDisplayed()
            compose.onNodeWithText("Secret").assertDoesNotExist()
            compose.onNodeWithText("Next week").assertDoesNotExist()
            // Overlapping events stand side by side in Tuesday's column
            val standup = compose.onNodeWithText("Standup").fetchSemanticsNode().boundsInRoot
            val review = compose.onNodeWithText("Review").fetchSemanticsNode().boundsInRoot
            // Standup (01:00 to 02:30) and Review (02:00 to 03:00) overlap. Review is therefore
            // placed to the right, and because it starts later it sits lower.
            assertTrue(review.left > standup.left)
            assertTrue(review.top > standup.top)
        }
    }

    @Test
    fun swipeMovesAWeekAndTheDateDialogMovesToTheChosenWeek() {
        Phone.start().use {
            // A left swipe moves forward one week.
            compose.onRoot().performTouchInput { swipeLeft() }
            compose.onNodeWithText(day(7).day.toString()).assertIsDisplayed()
            // The title names the shown week's month
            compose.onNodeWithText("${day(7).month.name.take(3).capitalcase()} ${day(7).year}").performClick()
            compose.onNodeWithContentDescription("Change to next month").performClick()
            // The 15th of the month after the shown week's month is a valid day in every month,
            // and it sits one picker page ahead.
            val chosen = LocalDate(day(7).year, day(7).month, 15).plus(DatePeriod(months = 1))
            compose.onNodeWithText("${chosen.month.name.capitalcase()} 15, ${chosen.year}", substring = true).performClick()
            compose.onNodeWithText("OK").performClick()
            // After OK, the view shows the Sunday-started week that contains the chosen 15th.
            val chosenSunday = chosen.minus(DatePeriod(days = (chosen.dayOfWeek.ordinal + 1) % 7))
            for (n in 0..6) compose.onNodeWithText(chosenSunday.plus(DatePeriod(days = n)).day.toString()).assertIsDisplayed()
        }
    }
}
