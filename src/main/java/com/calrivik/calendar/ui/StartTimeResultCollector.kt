/*
 * Moves the event start to a picked LocalTime and shifts the end so the length stays the same.
 * Both old endpoints become instants in the stored zone, and the gap between them is taken. The
 * start time is then replaced, and the end date and time come from the new start instant plus the
 * gap.
 */
package com.calrivik.calendar.ui

import androidx.compose.runtime.MutableState
import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

class StartTimeResultCollector(
    private val key: String,
    private val timezone: MutableState<String>,
    private val startDate: MutableState<LocalDate>,
    private val startTime: MutableState<LocalTime>,
    private val endDate: MutableState<LocalDate>,
    private val endTime: MutableState<LocalTime>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, resultValue) = value
        if (resultKey == key && resultValue is LocalTime) {
            // The zone id must be one that TimeZone.of accepts; otherwise the call throws here,
            // before any state is written.
            val zone = TimeZone.of(timezone.value)
            val oldStartInstant =
                startDate.value.atTime(startTime.value).toInstant(zone)
            val oldEndInstant = endDate.value.atTime(endTime.value).toInstant(zone)
            // Keep the event's length (never negative) when the start moves
            val duration = (oldEndInstant - oldStartInstant).let {
                // Clamping a negative gap to zero means an end that was before the start ends up
                // equal to the new start.
                if (it.isNegative()) Duration.ZERO else it
            }
            startTime.value = resultValue
            // Example: 23:00 to 01:00 the next day is two hours, so moving the start to 23:30
            // gives an end of 01:30 on the following day.
            val endInstant = startDate.value.atTime(startTime.value).toInstant(zone).plus(duration)
            val endDt = endInstant.toLocalDateTime(zone)
            endDate.value = endDt.date
            // The date and time are written from the same LocalDateTime, so a change to the time
            // alone can still move the end onto another day.
            endTime.value = endDt.time
        }
    }
}
