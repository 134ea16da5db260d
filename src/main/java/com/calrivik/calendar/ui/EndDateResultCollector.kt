/*
 * Applies a keyed LocalDate result to endDate, clamping it so that the end date never falls before
 * the current start date.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

class EndDateResultCollector(
    private val key: String,
    private val startDate: MutableState<LocalDate>,
    private val endDate: MutableState<LocalDate>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, resultValue) = value
        if (resultKey == key && resultValue is LocalDate) {
            // Example: with a start of 10 March, picking 8 March sets the end to 10 March, while
            // 10 or 12 March is kept as picked.
            if (resultValue < startDate.value) {
                endDate.value = startDate.value
            } else {
                endDate.value = resultValue
            }
        }
    }
}
