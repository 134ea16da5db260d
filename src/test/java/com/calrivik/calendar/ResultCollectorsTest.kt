/*
 * Feeds key-to-value pairs straight into the editor's start and end collectors and checks the five
 * mutable states they change. Each collector is given a key and the states it may touch, ignores
 * pairs whose key or value type does not match, and updates those states in place. The steps in
 * each test therefore build on one another's results.
 */
package com.calrivik.calendar

import androidx.compose.runtime.mutableStateOf
import com.calrivik.calendar.ui.EndDateResultCollector
import com.calrivik.calendar.ui.EndTimeResultCollector
import com.calrivik.calendar.ui.StartDateResultCollector
import com.calrivik.calendar.ui.StartTimeResultCollector
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

/** The editor's rules for its start and end, as its pickers' results arrive. */
class ResultCollectorsTest {
    private val zone = mutableStateOf("Europe/Berlin")
    private val startDate = mutableStateOf(LocalDate(2026, 3, 3))
    private val startTime = mutableStateOf(LocalTime(10, 0))
    private val endDate = mutableStateOf(LocalDate(2026, 3, 3))
    private val endTime = mutableStateOf(LocalTime(11, 30))

    /**
     * span gives the start and the end as LocalDateTimes, which is the pair the assertions
     * compare.
     */
    private fun span() = listOf(startDate.value.at(startTime.value.hour, startTime.value.minute), endDate.value.at(endTime.value.hour, endTime.value.minute))

    @Test
    fun movingTheStartKeepsTheLength() = runBlocking {
        StartDateResultCollector("start", zone, startDate, startTime, endDate, endTime).emit("start" to LocalDate(2026, 3, 10))
        assertEquals(listOf(LocalDate(2026, 3, 10).at(10), LocalDate(2026, 3, 10).at(11, 30)), span())
        StartTimeResultCollector("time", zone, startDate, startTime, endDate, endTime).emit("time" to LocalTime(23, 30))
        // A start time of 23:30 keeps the length of 1 h 30 min, so the end rolls past midnight to
        // 01:00 on the next day.
        assertEquals(listOf(LocalDate(2026, 3, 10).at(23, 30), LocalDate(2026, 3, 11).at(1)), span())
        // Another key or type changes nothing
        StartDateResultCollector("start", zone, startDate, startTime, endDate, endTime).emit("time" to LocalDate(2026, 1, 1))
        StartDateResultCollector("start", zone, startDate, startTime, endDate, endTime).emit("start" to "2026-01-01")
        // Neither the wrong key nor a String value moves the start date.
        assertEquals(LocalDate(2026, 3, 10), startDate.value)
    }

    @Test
    fun theEndIsHeldAtTheStart() = runBlocking {
        EndTimeResultCollector("end", endDate, startDate, startTime, endTime).emit("end" to LocalTime(9, 15))
        // An end time of 09:15 on the start day would come before the 10:00 start, so the end time
        // is set to the start time.
        assertEquals(LocalTime(10, 0), endTime.value)
        EndDateResultCollector("endDate", startDate, endDate).emit("endDate" to LocalDate(2026, 3, 1))
        // An end date before the start date is replaced by the start date.
        assertEquals(LocalDate(2026, 3, 3), endDate.value)
        EndDateResultCollector("endDate", startDate, endDate).emit("endDate" to LocalDate(2026, 3, 4))
        // On a later day any end time is taken
        EndTimeResultCollector("end", endDate, startDate, startTime, endTime).emit("end" to LocalTime(9, 15))
        assertEquals(listOf(startDate.value.at(10), LocalDate(2026, 3, 4).at(9, 15)), span())
    }
}
