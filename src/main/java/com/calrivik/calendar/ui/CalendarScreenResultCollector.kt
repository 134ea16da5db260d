/*
 * Sets dateViewing from emitted pairs only when the pair's key matches and its value is a
 * LocalDate; every other pair is silently ignored.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

class CalendarScreenResultCollector(
    private val key: String,
    private val dateViewing: MutableState<LocalDate>
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        if (value.first == key && value.second is LocalDate) {
            dateViewing.value = value.second as LocalDate
        }
    }
}
