/*
 * Wraps Material3's date picker dialog so that a navigation entry can ask for a date and receive
 * it through the NavResultRegistry instead of a return value. Dates travel as UTC-midnight
 * milliseconds in both directions: LocalDate to millis for the picker, and millis back to
 * LocalDate on OK. Because both conversions use UTC, the chosen day comes back unchanged whatever
 * the device zone. OK launches the dispatch in the composition's coroutine scope and then pops the
 * entry.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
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
 * Date picker that offers no date before minDate. OK sends the chosen LocalDate under resultKey and
 * closes the dialog; Cancel or dismissal only closes it.
 */
@Composable
fun DatePickerDialog(backStack: NavBackStack<Route>, resultKey: String, initialDate: LocalDate, minDate: LocalDate?) {
    // This is the registry that MainNavigation provides. A screen below receives the date by
    // running ResultEffect<LocalDate> with the same resultKey.
    val registry = LocalNavResultRegistry.current
    // DatePicker works with milliseconds in UTC
    val minMillis = minDate?.atStartOfDayIn(TimeZone.UTC)?.toEpochMilliseconds()
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialDate.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds(),
        selectableDates = object : SelectableDates {
            // The picker passes each day as its UTC midnight, so the day before minDate gives a
            // value exactly one day below minMillis and is greyed out. With minDate null, every
            // day is allowed.
            override fun isSelectableDate(utcTimeMillis: Long) = minMillis == null || utcTimeMillis >= minMillis
            // This compares whole years only, so earlier years are hidden. Days earlier in
            // minDate's own year are left to isSelectableDate.
            override fun isSelectableYear(year: Int) = minDate == null || year >= minDate.year
        }
    )
    val scope = rememberCoroutineScope()

    // Written fully qualified because this function has the same name as the Material dialog it
    // wraps. OK is enabled only while selectedDateMillis is non-null, which is what makes the !!
    // in its click handler hold.
    androidx.compose.material3.DatePickerDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {
            Button(enabled = state.selectedDateMillis != null, onClick = {
                val date = Instant.fromEpochMilliseconds(state.selectedDateMillis!!).toLocalDateTime(TimeZone.UTC).date
                scope.launch { registry.dispatchResult(resultKey, date) }
                backStack.pop()
            }) { Text("OK") }
        },
        dismissButton = { Button(onClick = { backStack.pop() }) { Text("Cancel") } }
    ) {
        DatePicker(state = state)
    }
}
