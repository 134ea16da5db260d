/*
 * Shared English display formats for dates and times. They only format values, and drop the
 * leading zero from the day and the hour.
 */
package com.calrivik.calendar.ui

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char

/**
 * For example "Tue, Mar 5, 2024".
 */
val dateFormat = LocalDate.Format {
    dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED)
    chars(", ")
    monthName(MonthNames.ENGLISH_ABBREVIATED)
    char(' ')
    day(Padding.NONE)
    chars(", ")
    year()
}

/**
 * For example "9:05 PM", on the 12-hour clock of the hour rail.
 */
val timeFormat = LocalTime.Format {
    // amPmHour runs from 1 to 12, so midnight shows as 12:00 AM.
    amPmHour(Padding.NONE)
    char(':')
    minute()
    char(' ')
    amPmMarker("AM", "PM")
}
