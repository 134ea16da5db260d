package com.calrivik.calendar.ui.dialog

import androidx.compose.runtime.MutableState
import com.calrivik.calendar.RRule
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

/**
 * Collects navigation results and, when a [LocalDate] arrives for [key],
 * sets the end condition to "until" that date.
 */
class ResultEffectCollector(
    private val key: String,
    private val endConditionState: MutableState<RRule.EndCondition>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, result) = value
        // Results under other keys, and non-date results such as null, are ignored, so the current
        // end condition stays as it is.
        if (resultKey == key && result is LocalDate) {
            endConditionState.value = RRule.EndCondition.Until(result)
        }
    }
}
