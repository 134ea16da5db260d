/*
 * Checks that parseICSFile turns RFC 5545 text into Event values, covering escapes, folded lines,
 * durations, zones, recurrence and all-day ends. The parse helper wraps the given lines in a
 * VCALENDAR with CRLF line ends and passes them as a byte stream, so each test lists only the
 * calendar's body.
 */
package com.calrivik.calendar

import com.calrivik.calendar.RRule.EndCondition
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class IcsParserTest {
    private fun parse(vararg lines: String) =
        parseICSFile(("BEGIN:VCALENDAR\r\n" + lines.joinToString("\r\n") + "\r\nEND:VCALENDAR\r\n").byteInputStream())

    private val day = LocalDate(2026, 3, 3)

    @Test
    fun readsEventsAsRfc5545WritesThem() {
        val events = parse(
            "BEGIN:VEVENT", "SUMMARY:Plan\\, review\\; ship", "DESCRIPTION:First line\\nsecond ", " line",
            "LOCATION:Room \\\\1", "DTSTART;TZID=Europe/Berlin:20260303T090000", "DURATION:PT1H30M",
            "RRULE:FREQ=WEEKLY;BYDAY=TU", "BEGIN:VALARM", "DESCRIPTION:Alarm", "TRIGGER:-PT15M", "END:VALARM", "END:VEVENT",
            "BEGIN:VEVENT", "SUMMARY:Trip", "DTSTART;VALUE=DATE:20260303", "DTEND;VALUE=DATE:20260305", "END:VEVENT",
            "BEGIN:VEVENT", "SUMMARY:Call", "DTSTART:20260303T080000Z", "DTEND;TZID=Europe/Berlin:20260303T100000", "END:VEVENT",
            "BEGIN:VEVENT", "SUMMARY:Holiday", "DTSTART;VALUE=DATE:20260303", "END:VEVENT",
        )
        assertEquals(listOf(
            Event(null, "Plan, review; ship", "First line\nsecond line", "Room \\1", 0, null, day.at(9), day.at(10, 30), false,
                "Europe/Berlin", RRule.EveryXWeeks(1, listOf(kotlinx.datetime.DayOfWeek.TUESDAY), EndCondition.Never)),
            // The file's all-day end is exclusive, the event's inclusive
            Event(null, "Trip", "", "", 0, null, day.at(0), LocalDate(2026, 3, 4).at(0), true, "UTC", null),
            // An end in another zone is shown in the start's zone
            Event(null, "Call", "", "", 0, null, day.at(8), day.at(9), false, "UTC", null),
            Event(null, "Holiday", "", "", 0, null, day.at(0), day.at(0), true, "UTC", null),
        ), events)
    }

    @Test
    fun aFloatingTimeIsInTheSystemZoneAndAFileWithoutEventsHasNone() {
        // A DTSTART with neither Z nor TZID takes the system zone's id.
        assertEquals(TimeZone.currentSystemDefault().id, parse("BEGIN:VEVENT", "DTSTART:20260303T090000", "END:VEVENT").single().timezone)
        assertEquals(emptyList<Event>(), parse("VERSION:2.0"))
    }
}
