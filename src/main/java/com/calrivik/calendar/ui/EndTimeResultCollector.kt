/*
 * Applies a keyed LocalTime result to endTime. When start and end fall on the same date, a picked
 * time earlier than the start time is replaced by the start time.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

class EndTimeResultCollector(
    private val key: String,
    private val endDate: MutableState<LocalDate>,
    private val startDate: MutableState<LocalDate>,
    private val startTime: MutableState<LocalTime>,
    private val endTime: MutableState<LocalTime>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, resultValue) = value
        if (resultKey == key && resultValue is LocalTime) {
            // On a single-day event the end may not come before the start
            if (endDate.value == startDate.value) {
                // Only hour and minute are compared. Example: with a start of 09:30, picking 09:15
                // gives an end of 09:30, and picking 09:45 keeps 09:45.
                if (resultValue.hour < startTime.value.hour || (resultValue.hour == startTime.value.hour && resultValue.minute < startTime.value.minute))
                    endTime.value = startTime.value
                else
                    endTime.value = resultValue
            } else {
                // When the dates differ, any time is accepted, because the end date is not
                // compared with the start date here.
                endTime.value = resultValue
            }
        }
    }
}
