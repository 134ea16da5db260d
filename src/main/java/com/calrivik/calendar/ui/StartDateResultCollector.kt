/*
 * Moves the event start to a picked LocalDate while keeping the event's length. The old start and
 * end are turned into instants in the stored timezone and the gap between them is measured. Then
 * the start date is replaced, and the end date and time are rebuilt from the new start plus that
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

class StartDateResultCollector(
    private val key: String,
    private val timezone: MutableState<String>,
    private val startDate: MutableState<LocalDate>,
    private val startTime: MutableState<LocalTime>,
    private val endDate: MutableState<LocalDate>,
    private val endTime: MutableState<LocalTime>,
) : FlowCollector<Pair<String, Any?>> {
    override suspend fun emit(value: Pair<String, Any?>) {
        val (resultKey, resultValue) = value
        if (resultKey == key && resultValue is LocalDate) {
            // TimeZone.of throws for an id it cannot parse, so the timezone state must hold a
            // valid zone id before a date result arrives.
            val zone = TimeZone.of(timezone.value)
            val oldStartInstant =
                startDate.value.atTime(startTime.value).toInstant(zone)
            val oldEndInstant = endDate.value.atTime(endTime.value).toInstant(zone)
            // Keep the event's length (never negative) when the start moves
            val duration = (oldEndInstant - oldStartInstant).let {
                // A negative gap, with the end before the start, counts as zero, so the rebuilt
                // end equals the new start.
                if (it.isNegative()) Duration.ZERO else it
            }
            startDate.value = resultValue
            // Adding the gap to an instant keeps the elapsed time exact. Example: 10:00 to 12:00
            // moved one day later ends at 12:00 on the new day.
            val endInstant = startDate.value.atTime(startTime.value).toInstant(zone).plus(duration)
            val endDt = endInstant.toLocalDateTime(zone)
            endDate.value = endDt.date
            endTime.value = endDt.time
        }
    }
}
