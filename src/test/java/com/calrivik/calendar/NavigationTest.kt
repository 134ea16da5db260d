/*
 * Exercises the navigation and dialog-result flow. MainNavigation draws entries from a
 * NavBackStack. Routes tagged with DialogSceneStrategy metadata sit over the screen below them. A
 * dialog sends a value back, and ResultEffect receives it on the screen underneath. The three
 * classes cover the date dialog over a plain calendar screen, the week view's date dialog in two
 * system zones, and the repeat editor's until picker inside the running app.
 */
package com.calrivik.calendar

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.scene.DialogSceneStrategy
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.calendar.ui.dateFormat
import com.calrivik.calendar.ui.dialog.CalendarSetDateDialog
import com.calrivik.calendar.ui.dialog.capitalcase
import com.calrivik.calendar.vutil.MainNavigation
import com.calrivik.calendar.vutil.ResultEffect
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NavigationTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aDialogOpensOverItsScreenAndItsResultReachesOnlyThatKeyAndType() {
        val date = LocalDate(2026, 3, 2)
        compose.setContent {
            // The stack starts with only the calendar screen, and the button pushes a GotoDialog
            // route on top of it.
            val backStack = remember { NavBackStack<Route>(Route.Calendar) }
            val got = remember { mutableStateOf("nothing") }
            MainNavigation(backStack) {
                entry<Route.Calendar> {
                    // The three listeners differ by key or by type, and only the LocalDate
                    // listener on "GotoDate" may fire. The label therefore shows that results are
                    // filtered by both key and type.
                    ResultEffect<LocalDate>("GotoDate") { got.value = "date $it" }
                    ResultEffect<String>("GotoDate") { got.value = "a string" }
                    ResultEffect<LocalDate>("other") { got.value = "another key" }
                    Button({ backStack.add(Route.Calendar.GotoDialog(date)) }) { Text(got.value) }
                }
                // The route's dateViewing sets the date the dialog opens on.
                entry<Route.Calendar.GotoDialog>(metadata = DialogSceneStrategy.dialog()) { CalendarSetDateDialog(backStack, it.dateViewing) }
            }
        }
        compose.onNodeWithText("nothing").performClick()
        compose.onNodeWithText("OK").assertExists()
        // The screen under the dialog stays composed while the dialog is open.
        compose.onNodeWithText("nothing").assertExists()
        // Back closes the dialog without sending a result, so the label still reads "nothing".
        pressBack()
        compose.onNodeWithText("OK").assertDoesNotExist()
        compose.onNodeWithText("nothing").performClick()
        // The dialog closes as it sends the date
        compose.onNodeWithText("OK").performClick()
        // LocalDate prints in ISO form, so the label shows exactly the route's date.
        compose.onNodeWithText("date 2026-03-02").assertExists()
    }
}

@RunWith(AndroidJUnit4::class)
class WeekDateDialogTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun goSendsTheViewedDateEastAndWestOfUtc() {
        // The default zone is shared by the whole process, so it is saved here and restored in
        // finally, leaving other tests unaffected.
        val system = java.util.TimeZone.getDefault()
        try {
            // Tokyo lies east of UTC and New York west, so day boundaries shift in opposite
            // directions in the two runs. In both runs the received date must equal the date the
            // dialog opened with.
            for (zone in listOf("Asia/Tokyo", "America/New_York")) {
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone))
                ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
                    scenario.onActivity { activity ->
                        activity.setContent {
                            // The stack opens with the dialog already on top of the calendar
                            // screen.
                            val backStack = remember { NavBackStack<Route>(Route.Calendar, Route.Calendar.GotoDialog(LocalDate(2026, 3, 2))) }
                            val got = remember { mutableStateOf("nothing") }
                            MainNavigation(backStack) {
                                entry<Route.Calendar> {
                                    ResultEffect<LocalDate>("GotoDate") { got.value = "date $it" }
                                    Text(got.value)
                                }
                                entry<Route.Calendar.GotoDialog>(metadata = DialogSceneStrategy.dialog()) {
                                    // This is the ui package's CalendarSetDateDialog, not the
                                    // dialog package's one used above. Its confirm button reads
                                    // Go.
                                    com.calrivik.calendar.ui.CalendarSetDateDialog(backStack, it.dateViewing)
                                }
                            }
                        }
                    }
                    compose.onNodeWithText("Go").performClick()
                    compose.onNodeWithText("date 2026-03-02").assertExists()
                }
            }
        } finally {
            java.util.TimeZone.setDefault(system)
        }
    }
}

@RunWith(AndroidJUnit4::class)
class RepeatUntilTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theUntilPickerReturnsItsDateToTheRepeatDialog() {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // The 15th of next month is a valid day in every month, and it sits one page ahead in the
        // picker.
        val until = LocalDate(today.year, today.month, 15).plus(DatePeriod(months = 1))
        Phone.install()
        Phone.addCalendar("Work")
        Phone.start().use {
            // The path goes: open the editor, open Repeat, pick the daily option, switch the end
            // to Until, then open the until date picker, which starts on today.
            compose.onNodeWithContentDescription("Add event").performClick()
            compose.onNodeWithText("Repeat").performScrollTo().performClick()
            compose.onNodeWithText("Every 1 days").performScrollTo().performClick()
            compose.onNodeWithText("Until").performClick()
            compose.onNodeWithText("Until: ${today.format(dateFormat)}").performClick()
            compose.onNodeWithContentDescription("Change to next month").performClick()
            // Day cells are matched by part of their full label: the capitalised month name, the
            // day and the year.
            compose.onNodeWithText("${until.month.name.capitalcase()} 15, ${until.year}", substring = true).performClick()
            compose.onNodeWithText("OK").performClick()
            // OK returns the picked date to the repeat dialog, which shows it in dateFormat.
            compose.onNodeWithText("Until: ${until.format(dateFormat)}").assertExists()
        }
    }
}
