/*
 * Turns finished taps on a field into navigation. Each press release pushes a date-picker route
 * onto the back stack, seeded with the current "until" date and the event's start date.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.RRule
import com.calrivik.calendar.Route
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

/**
 * Opens the date picker for the "until" date when the field is tapped.
 */
class PressReleaseCollector(
    private val backStack: NavBackStack<Route>,
    private val keyUntil: String,
    private val startDate: LocalDate,
    private val endConditionState: MutableState<RRule.EndCondition>,
) : FlowCollector<Interaction> {
    /**
     * Runs once for each interaction the flow delivers. Interactions other than a release change
     * nothing.
     */
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) {
            // The route carries keyUntil so the picked date can be matched back to this field.
            // endConditionState must hold an Until when a release arrives, or the cast throws
            // ClassCastException.
            backStack.add(
                Route.EditEvent.DatePickerDialog(
                    keyUntil,
                    (endConditionState.value as RRule.EndCondition.Until).date,
                    startDate,
                )
            )
        }
    }
}
