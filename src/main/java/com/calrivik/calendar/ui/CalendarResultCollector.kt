/*
 * Watches a stream of keyed results and copies a Long value into selectedCalendar, but only when
 * the key matches.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class CalendarResultCollector(
    private val key: String,
    private val selectedCalendar: MutableState<Long>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, resultValue) = value
        // Results with another key, or with a value that is not a Long, including null, leave the
        // state unchanged.
        if (resultKey == key && resultValue is Long) {
            selectedCalendar.value = resultValue
        }
    }
}
