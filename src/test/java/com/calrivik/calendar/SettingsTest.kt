/*
 * Runs the settings screen inside the app and checks what it writes to the calendar provider:
 * visibility, rename, delete, add and colour. setUp adds one calendar with an account name, one
 * with an empty account, and one event today. The list can then show both account headings, and
 * the week view has an event whose visibility can be switched. calendars() reads the provider's
 * calendar rows back for the assertions.
 */
package com.calrivik.calendar

import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.calendar.ui.CalendarCrypto
import com.calrivik.calendar.ui.SettingsChangeColorDialog
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.navigation3.runtime.NavBackStack
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    private var personal = 0L

    @Before
    fun setUp() {
        Phone.install()
        personal = Phone.addCalendar("Personal", account = "me@example.com")
        Phone.addCalendar("Birthdays", account = "")
        // The event runs from 01:00 to 02:00 today, so it appears in the week shown when the main
        // screen opens.
        Phone.addEvent(personal, "Dentist", today.at(1), today.at(2))
    }

    private fun calendars() = Phone.rows(CalendarContract.Calendars.CONTENT_URI, "name", "calendar_displayName", "visible", "calendar_color", "account_type")

    private fun openSettings() = compose.onNodeWithContentDescription("Settings").performClick()

    @Test
    fun visibilityFollowsTheCheckboxAndRenameAndDeleteChangeTheProvider() {
        Phone.start().use {
            openSettings()
            compose.onNodeWithText("me@example.com").assertIsDisplayed()
            compose.onNodeWithText("(No account)").assertIsDisplayed()
            compose.onNodeWithText("Security Hash: " + CalendarCrypto.getMyFingerprint()).assertIsDisplayed()
            // The first toggle is the Personal calendar's visibility checkbox, and clicking it
            // writes visible = 0 to the provider at once.
            compose.onAllNodes(isToggleable())[0].performClick()
            assertEquals("0", calendars()[0]["visible"])
            // The settings screen has replaced the week view, so the week view's Settings button
            // is gone.
            compose.onNodeWithContentDescription("Settings").assertDoesNotExist()
            androidx.test.espresso.Espresso.pressBack()
            // With Personal hidden, its event leaves the week view. Switching the checkbox back
            // brings the event back.
            compose.onNodeWithText("Dentist").assertDoesNotExist()
            openSettings()
            compose.onAllNodes(isToggleable())[0].performClick()
            androidx.test.espresso.Espresso.pressBack()
            compose.onNodeWithText("Dentist").assertIsDisplayed()

            openSettings()
            compose.onNodeWithText("Personal").performClick()
            compose.onNodeWithContentDescription("Rename").performClick()
            val name = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            // A name of only whitespace disables Save.
            name.performTextReplacement(" ")
            compose.onNodeWithText("Save").assertIsNotEnabled()
            name.performTextReplacement("Work")
            compose.onNodeWithText("Save").performClick()
            compose.onNodeWithText("Work").assertIsDisplayed()
            // A rename writes both the name column and the display name column.
            assertEquals(listOf("Work", "Work"), listOf(calendars()[0]["name"], calendars()[0]["calendar_displayName"]))

            compose.onNodeWithContentDescription("Delete Calendar").performClick()
            compose.onNodeWithText("Remove calendar?").assertIsDisplayed()
            // Deleting the calendar removes its row and its event rows, leaving only Birthdays.
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Work").assertDoesNotExist()
            assertEquals(listOf("Birthdays"), calendars().map { it["name"] })
            assertEquals(emptyList<Any>(), Phone.rows(CalendarContract.Events.CONTENT_URI, "_id"))
        }
    }

    @Test
    fun addedCalendarIsListedAndOfferedToTheEditor() {
        // This is the signed ARGB Int the provider is expected to store for the second colour
        // swatch.
        val pink = 0xFFE91E63.toInt()
        Phone.start().use {
            openSettings()
            compose.onNodeWithContentDescription("Add New Calendar").performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Home")
            // Index 1 picks the second swatch in the dialog's scrolling row of colours.
            compose.onNode(hasScrollAction() and hasAnyAncestor(isDialog())).onChildren()[1].performClick()
            compose.onNodeWithText("Add").performClick()
            compose.onNodeWithText("Home").assertIsDisplayed()
            androidx.test.espresso.Espresso.pressBack()
            compose.onNodeWithContentDescription("Add event").performClick()
            // Tapping the calendar field in a new event opens a chooser dialog, which must list
            // the new calendar.
            compose.onNodeWithText("Personal").performClick()
            compose.onAllNodesWithText("Home").filterToOne(hasAnyAncestor(isDialog())).assertIsDisplayed()
        }
        // A new calendar is a local-account row, visible by default, with the same name and
        // display name.
        assertEquals(mapOf("name" to "Home", "calendar_displayName" to "Home", "visible" to "1", "calendar_color" to pink.toString(),
            "account_type" to CalendarContract.ACCOUNT_TYPE_LOCAL), calendars().last())
    }
}

@RunWith(AndroidJUnit4::class)
class ChangeColorDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun savesTheChosenColourAndCloses() {
        Phone.install()
        val id = Phone.addCalendar("Personal")
        // The stack holds the settings screen with the colour dialog on top, and saving must pop
        // only the dialog.
        val backStack = NavBackStack<Route>(Route.Settings, Route.Settings.ChangeColor(id))
        val viewModel = ContactViewModel(Phone.app)
        compose.setContent { SettingsChangeColorDialog(viewModel, backStack, id) }
        // This clicks the first swatch. Save then writes its colour, which the view model's
        // calendars value reflects.
        compose.onNode(hasScrollAction()).onChildren()[0].performClick()
        compose.onNodeWithText("Save").performClick()
        assertEquals(0xFFF44336.toInt(), viewModel.calendars.value.single().color)
        assertEquals(listOf<Route>(Route.Settings), backStack.toList())
    }
}
