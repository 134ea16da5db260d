/*
 * Feeds every interaction of the field's source into a PressReleaseCollector, so each tap release
 * pushes a date-picker route while the calling coroutine runs.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.RRule
import com.calrivik.calendar.Route
import kotlinx.datetime.LocalDate

/**
 * Watches the "until" field's interactions and opens the date picker on each tap.
 */
suspend fun collectUntilPress(
    interactionSource: MutableInteractionSource,
    backStack: NavBackStack<Route>,
    keyUntil: String,
    startDate: LocalDate,
    endConditionState: MutableState<RRule.EndCondition>,
) {
    // collect suspends here and returns only when the flow completes or the calling coroutine is
    // cancelled.
    interactionSource.interactions.collect(
        PressReleaseCollector(backStack, keyUntil, startDate, endConditionState)
    )
}
