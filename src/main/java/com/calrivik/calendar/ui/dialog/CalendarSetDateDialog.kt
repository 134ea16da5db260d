/*
 * Shows a modal date picker that starts on a given date and, on confirmation, returns the picked
 * date through the navigation result registry under the "GotoDate" key. Dates pass between
 * LocalDate and the picker's epoch milliseconds in UTC in both directions, so each calendar day
 * round-trips unchanged.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.LocalNavResultRegistry
import com.calrivik.calendar.vutil.pop
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * Date picker dialog that opens on dateViewing. OK sends the chosen date as a "GotoDate"
 * result and closes the dialog; Cancel or dismissal only closes it.
 */
@Composable
fun CalendarSetDateDialog(backStack: NavBackStack<Route>, dateViewing: LocalDate) {
    val registry = LocalNavResultRegistry.current
    // The initial selection is midnight UTC of dateViewing; for example, 1970-01-02 becomes
    // 86400000.
    val state = rememberDatePickerState(
        // DatePicker works with milliseconds in UTC
        initialSelectedDateMillis = dateViewing.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds()
    )

    val scope = rememberCoroutineScope()

    // Remembered with backStack as its key, so recompositions reuse the same lambda.
    val onDismiss = remember(backStack) {
        { backStack.pop() }
    }
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val onConfirm = remember(state, scope, registry, backStack) {
                {
                    // The non-null assertion relies on the OK button being enabled only while a
                    // date is selected.
                    val millis = state.selectedDateMillis!!
                    // Converting back in UTC mirrors the initial conversion, so 86400000 yields
                    // 1970-01-02 in any device time zone.
                    val localDate = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date
                    // The dispatch runs in a coroutine, and the pop below does not wait for it.
                    scope.launch {
                        registry.dispatchResult("GotoDate", localDate)
                    }
                    backStack.pop()
                }
            }
            Button(
                enabled = state.selectedDateMillis != null,
                onClick = onConfirm
            ) {
                Text("OK")
            }
        },
        dismissButton = {
            val onCancel = remember(backStack) {
                {
                    backStack.pop()
                }
            }
            Button(onClick = onCancel) {
                Text("Cancel")
            }
        }
    ) {
        DatePicker(state = state)
    }
}
