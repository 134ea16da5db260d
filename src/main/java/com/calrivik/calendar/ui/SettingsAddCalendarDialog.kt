/*
 * Shows a dialog that asks for a name and a swatch colour for a new calendar, and creates it
 * through the view model when Add is pressed. The name is Compose state owned by the text field.
 * The colour is a MutableIntState that the swatch row is handed and that the Add button reads.
 * Every way out of the dialog pops the back stack: dismissal, Cancel and Add. Add writes before it
 * pops.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Route
import com.calrivik.calendar.ui.dialogs.SettingsAddCalendarDialogColorItems
import com.calrivik.calendar.vutil.pop

/**
 * The swatches a calendar's colour is chosen from, ARGB with full alpha.
 */
internal val calendarColors = listOf(
    0xFFF44336.toInt(), 0xFFE91E63.toInt(), 0xFF9C27B0.toInt(),
    0xFF3F51B5.toInt(), 0xFF2196F3.toInt(), 0xFF009688.toInt(),
    0xFF4CAF50.toInt(), 0xFFFFC107.toInt(), 0xFFFF9800.toInt(),
    0xFF795548.toInt(), 0xFF607D8B.toInt()
)

@Composable
fun SettingsAddCalendarDialog(viewModel: ContactViewModel, backStack: NavBackStack<Route>) {
    // Starts empty, so Add starts disabled. The check is isNotBlank, so "  " keeps Add disabled,
    // while " Work " is enabled and is passed to addCalendar with its spaces.
    var name by remember { mutableStateOf("") }
    // The default matches one of the swatches
    val newColor = remember { mutableIntStateOf(0xFF2196F3.toInt()) }
    AlertDialog(
        onDismissRequest = { pop(backStack) },
        title = { Text("Add Calendar") },
        text = { Column {
            OutlinedTextField(name, { name = it }, label = { Text("Name") })
            // The row gets the state holder itself rather than its current value. So the colour
            // that Add sends is whatever newColor holds at the moment Add is pressed.
            LazyRow(content = SettingsAddCalendarDialogColorItems(calendarColors, newColor))
        } },
        dismissButton = { Button({ pop(backStack) }) { Text("Cancel") } },
        confirmButton = { Button({ viewModel.addCalendar(name, newColor.intValue); pop(backStack) }, enabled = name.isNotBlank()) { Text("Add") } }
    )
}
