/*
 * Lets the user recolour an existing calendar, picked from the same swatches the add dialog uses.
 * The calendar is looked up by id in the view model's live calendar list. The choice starts at its
 * current colour, and it is written with changeCalendarColor only on Save; Cancel and dismissal
 * pop without writing anything.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Route
import com.calrivik.calendar.ui.dialogs.SettingsAddCalendarDialogColorItems
import com.calrivik.calendar.vutil.pop

@Composable
fun SettingsChangeColorDialog(viewModel: ContactViewModel, backStack: NavBackStack<Route>, calendarId: Long) {
    // Collected as state, so the dialog recomposes whenever the list changes, and a calendar
    // deleted while the dialog is open falls into the null branch below.
    val calendars by viewModel.calendars.collectAsState()
    val calendar = calendars.find { it.id == calendarId }

    // The calendar no longer exists, so there is nothing to colour
    if (calendar == null) { pop(backStack); return }

    // remember with no keys reads calendar.color only on first composition, so a later colour
    // change arriving through the flow does not overwrite a choice in progress.
    val newColor = remember { mutableIntStateOf(calendar.color) }
    AlertDialog(
        onDismissRequest = { pop(backStack) },
        title = { Text("Calendar Colour") },
        text = { LazyRow(content = SettingsAddCalendarDialogColorItems(calendarColors, newColor)) },
        dismissButton = { Button({ pop(backStack) }) { Text("Cancel") } },
        confirmButton = { Button({ viewModel.changeCalendarColor(calendarId, newColor.intValue); pop(backStack) }) { Text("Save") } }
    )
}
