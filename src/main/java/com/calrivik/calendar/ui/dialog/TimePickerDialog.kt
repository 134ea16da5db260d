/*
 * Shows a Material 3 time picker as a navigation destination. Confirming sends the chosen
 * LocalTime to the navigation result registry under resultKey and pops the back stack. Dismissing
 * or cancelling only pops, so no result is sent.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDialog
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.LocalNavResultRegistry
import com.calrivik.calendar.vutil.pop
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime

@Composable
fun TimePickerDialogContent(
    backStack: NavBackStack<Route>,
    resultKey: String,
    initialTime: LocalTime,
    minTime: LocalTime? = null
) {
    val registry = LocalNavResultRegistry.current
    val timePickerState = rememberTimePickerState(
        initialHour = initialTime.hour,
        initialMinute = initialTime.minute
    )

    // This is rebuilt on every recomposition from the picker state, so the OK button's enabled
    // check and its click handler both see the current selection.
    val selectedTime = LocalTime(timePickerState.hour, timePickerState.minute)
    val scope = rememberCoroutineScope()

    TimePickerDialog(
        onDismissRequest = remember(backStack) { { backStack.pop() } },
        confirmButton = {
            Button(enabled = minTime == null || selectedTime >= minTime, onClick = remember(scope, registry, resultKey, selectedTime, backStack) { {
                // The result is sent from a coroutine launched in the dialog's scope, and the pop
                // on the next line does not wait for it.
                scope.launch { registry.dispatchResult(resultKey, selectedTime) }
                backStack.pop()
            } }) { Text("OK") }
        },
        title = { Text("Select time") },
        dismissButton = {
            Button(onClick = remember(backStack) { { backStack.pop() } }) { Text("Cancel") }
        }
    ) {
        TimePicker(state = timePickerState)
    }
}
