/*
 * Checks computePositionedEventsForDay, which lays out one day's timed instances. It clips each
 * instance to minutes from that day's midnight and places overlapping instances side by side in
 * columns within their cluster. The instance helper builds an Instance on a fixed day, listing the
 * next day too when it ends there. The layout helper reduces the result to a map from id to start
 * minute, end minute, column and column count.
 */
package com.calrivik.calendar

import com.calrivik.calendar.ui.computePositionedEventsForDay
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class EventPositionerTest {
    private val day = LocalDate(2026, 3, 3)
    private val next = LocalDate(2026, 3, 4)

    private fun instance(id: Long, start: Pair<Int, Int>, end: Pair<Int, Int>, endDay: LocalDate = day) = Instance(
        id, id, "e$id", 0, day.at(start.first, start.second), endDay.at(end.first, end.second), false,
        if (endDay == day) listOf(day) else listOf(day, endDay))

    /** Each event's (start minute, end minute, column, columns). */
    private fun layout(vararg instances: Instance, on: LocalDate = day) =
        computePositionedEventsForDay(instances.toList(), on).associate { it.instanceID to listOf(it.startMinutes, it.endMinutes, it.columnIndex, it.totalColumns) }

    @Test
    fun overlappingEventsShareTheirClusterSideBySide() {
        // 9:00 to 10:30 is 540 to 630, and it overlaps 10:00 to 11:00 (600 to 660), so the two
        // share two columns. Event 3 starts at 660, the moment event 2 ends.
        assertEquals(mapOf(
            1L to listOf(540, 630, 0, 2),
            2L to listOf(600, 660, 1, 2),
            // Starting as the cluster ends opens a new cluster
            3L to listOf(660, 720, 0, 1),
        ), layout(instance(1, 9 to 0, 10 to 30), instance(2, 10 to 0, 11 to 0), instance(3, 11 to 0, 12 to 0)))
    }

    /**
     * Event 2 (9 to 10) takes column 0 and event 1 (9 to 12) column 1. Event 3 then starts at
     * 10:00 in column 0, which event 2 has just freed. It still reports two columns, because event
     * 1 keeps the cluster open until 720.
     */
    @Test
    fun aFreedColumnIsReused() {
        // Of two that start together the shorter goes first
        assertEquals(mapOf(
            1L to listOf(540, 720, 1, 2),
            2L to listOf(540, 600, 0, 2),
            3L to listOf(600, 660, 0, 2),
        ), layout(instance(1, 9 to 0, 12 to 0), instance(2, 9 to 0, 10 to 0), instance(3, 10 to 0, 11 to 0)))
    }

    @Test
    fun anEventPastMidnightIsSlicedPerDay() {
        // 22:00 to 02:00 the next day gives 1320 to 1440 on the first day, the day clipped at its
        // end, and 0 to 120 on the next.
        val night = instance(1, 22 to 0, 2 to 0, next)
        assertEquals(mapOf(1L to listOf(1320, 1440, 0, 1)), layout(night))
        assertEquals(mapOf(1L to listOf(0, 120, 0, 1)), layout(night, on = next))
        // Ending at midnight leaves nothing on the next day
        assertEquals(emptyMap<Long, List<Int>>(), layout(instance(2, 22 to 0, 0 to 0, next), on = next))
    }
}
