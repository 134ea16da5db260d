/*
 * Shows a dialog for renaming one calendar, looked up by id in the view model's observed list;
 * cancel, dismiss and save all pop the back stack, and save first passes the name to
 * renameCalendar.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack

import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.pop

@Composable
fun SettingsRenameCalendarDialog(viewModel: ContactViewModel, backStack: NavBackStack<Route>, calendarId: Long) {
    // Collected as state, so a calendar deleted elsewhere recomposes this and closes the dialog.
    val calendars by viewModel.calendars.collectAsState()
    val calendar = calendars.find { it.id == calendarId }

    // The calendar no longer exists, so there is nothing to rename
    if (calendar == null) { pop(backStack); return }

    // remember keeps edits across recompositions; later changes to the stored name do not reset
    // the field.
    var name by remember { mutableStateOf(calendar.displayName) }
    // Save is disabled for blank or whitespace-only names.
    AlertDialog(
        onDismissRequest = { pop(backStack) },
        title = { Text("Rename Calendar") },
        text = { Column {
            OutlinedTextField(name, { name = it }, Modifier.padding(0.dp), label = { Text("Name") })
        } },
        dismissButton = { Button({ pop(backStack) }) { Text("Cancel") } },
        confirmButton = { Button({ viewModel.renameCalendar(calendarId, name); pop(backStack) }, enabled = name.isNotBlank()) { Text("Save") } }
    )
}
