/*
 * Shows a confirmation dialog for deleting one calendar, found by id in the view model's calendar
 * list. Confirming asks the view model to delete it, then pops the back stack; cancelling or
 * dismissing only pops.
 */
package com.calrivik.calendar.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.pop

@Composable
fun SettingsDeleteCalendarDialog(viewModel: ContactViewModel, backStack: NavBackStack<Route>, calendarId: Long) {
    // Collected as state, so the dialog recomposes whenever the calendar list changes.
    val calendars by viewModel.calendars.collectAsState()
    val calendar = calendars.find { it.id == calendarId }
    // Falls back to a generic phrase when no calendar matches the id.
    val displayName = calendar?.displayName ?: "this calendar"

    // Dismissing from outside the dialog closes it without deleting, the same as Cancel.
    AlertDialog(
        onDismissRequest = { pop(backStack) },
        confirmButton = {
            Button(
                onClick = {
                    viewModel.deleteCalendar(calendarId)
                    pop(backStack)
                }
            ) {
                // The delete is requested before the pop, so it runs even though the dialog leaves
                // the screen.
                Text("Delete")
            }
        },
        dismissButton = {
            Button(
                onClick = { pop(backStack) }
            ) {
                Text("Cancel")
            }
        },
        title = { Text("Remove calendar?") },
        text = { Text("Are you sure you want to delete \"$displayName\"? This will remove all events in the calendar.") }
    )
}
