/*
 * Shows a modal date picker that opens on the day being viewed. Go turns the picked UTC-midnight
 * millis back into a LocalDate, sends it under the "GotoDate" key through the navigation result
 * registry and pops the dialog off the back stack. Cancel or an outside dismissal only pops.
 */
package com.calrivik.calendar.ui

import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation3.runtime.NavBackStack

import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.LocalNavResultRegistry
import com.calrivik.calendar.vutil.pop

import kotlin.time.Instant

import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

@Composable
fun CalendarSetDateDialog(backStack: NavBackStack<Route>, dateViewing: LocalDate) {

    // Read once during composition and captured by the Go click handler.
    val registry = LocalNavResultRegistry.current
    val timeZone = TimeZone.UTC

    // DatePicker works with UTC midnights: the initial selection is the start of the viewed day in
    // UTC, and the Go handler decodes the picked millis with this same zone.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = dateViewing.atStartOfDayIn(timeZone).toEpochMilliseconds()
    )
    val coroutineScope = rememberCoroutineScope()

    // Dismissing pops the dialog without sending any result.
    DatePickerDialog(onDismissRequest = {
        backStack.pop()
    }, confirmButton = {
        Button(onClick = {
            val selectedDate = Instant.fromEpochMilliseconds(datePickerState.selectedDateMillis!!).toLocalDateTime(timeZone).date
            coroutineScope.launch {
                // Whoever receives this result through the same registry must use this exact key.
                registry.dispatchResult("GotoDate", selectedDate)
            }
            backStack.pop()
        }, enabled = datePickerState.selectedDateMillis != null) { Text("Go") }
    }, dismissButton = {
        Button(onClick = { backStack.pop() }) { Text("Cancel") }
    }) {
        // The picker writes its selection into the shared state, and that state also enables Go,
        // so the forced read of the selected millis only runs once a date is picked.
        DatePicker(state = datePickerState)
    }
}
