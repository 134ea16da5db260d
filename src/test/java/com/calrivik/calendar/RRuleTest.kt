/*
 * Pins down RRule's text forms: asString writes an RRULE value, parse reads one back, and toString
 * gives the readable label. asString takes the event's start date because some parts depend on it,
 * such as the weekday's position in a monthly rule.
 */
package com.calrivik.calendar

import com.calrivik.calendar.RRule.EndCondition
import kotlinx.datetime.DayOfWeek.MONDAY
import kotlinx.datetime.DayOfWeek.TUESDAY
import kotlinx.datetime.DayOfWeek.WEDNESDAY
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RRuleTest {
    /**
     * Day 15 lies in the range 15 to 21, so this Tuesday is its month's third Tuesday.
     */
    private val tuesday15 = LocalDate(2024, 10, 15)

    @Test
    fun parseReadsBackWhatAsStringWrites() {
        val text = "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5"
        val rule = RRule.parse(text)
        assertEquals(RRule.EveryXWeeks(2, listOf(MONDAY, WEDNESDAY), EndCondition.Count(5)), rule)
        assertEquals(text, rule!!.asString(tuesday15))
        for (other in listOf(
            RRule.EveryXDays(3, EndCondition.Until(LocalDate(2025, 1, 31))),
            RRule.EveryXMonths(1, 1, EndCondition.Never),
            RRule.EveryXYears(1, EndCondition.Count(2)),
            RRule.EveryXWeeks(1, emptyList(), EndCondition.Never),
        )) assertEquals(other, RRule.parse(other.asString(tuesday15)))
    }

    @Test
    fun writesTheRuleParts() {
        assertEquals("FREQ=DAILY;INTERVAL=3;UNTIL=20250131", RRule.EveryXDays(3, EndCondition.Until(LocalDate(2025, 1, 31))).asString(tuesday15))
        // The third Tuesday of the month
        assertEquals("FREQ=MONTHLY;INTERVAL=1;BYDAY=3TU", RRule.EveryXMonths(1, 1, EndCondition.Never).asString(tuesday15))
        assertEquals("FREQ=MONTHLY;INTERVAL=6", RRule.EveryXMonths(6, 0, EndCondition.Never).asString(tuesday15))
        // Days are written in weekday order, whatever order they were picked in
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU", RRule.EveryXWeeks(1, listOf(TUESDAY, MONDAY), EndCondition.Never).asString(tuesday15))
        assertEquals("Every 2 weeks on Mon, Wed", RRule.EveryXWeeks(2, listOf(MONDAY, WEDNESDAY), EndCondition.Never).toString(tuesday15))
    }

    @Test
    fun parseTakesDefaultsAndRejectsBrokenRules() {
        // parse drops a leading "RRULE:", ignores case and keeps only the date part of a date-time
        // UNTIL.
        assertEquals(RRule.EveryXDays(1, EndCondition.Until(LocalDate(2025, 1, 31))), RRule.parse("RRULE:freq=daily;until=20250131T235959Z"))
        // When both UNTIL and COUNT are present, COUNT is kept.
        assertEquals(RRule.EveryXYears(1, EndCondition.Count(3)), RRule.parse("FREQ=YEARLY;UNTIL=20250131;COUNT=3"))
        // An INTERVAL or COUNT that is not a number falls back to 1.
        assertEquals(RRule.EveryXMonths(1, 0, EndCondition.Count(1)), RRule.parse("FREQ=MONTHLY;INTERVAL=x;COUNT=x"))
        // A missing or unsupported FREQ, an UNTIL that is too short or not numeric, or an empty
        // trailing part all make parse return null.
        for (broken in listOf("", "INTERVAL=2", "FREQ=DAILY;UNTIL=2025", "FREQ=DAILY;", "FREQ=HOURLY", "FREQ=DAILY;UNTIL=2025AB01"))
            assertNull(broken, RRule.parse(broken))
    }
}
