package com.calrivik.calendar

import kotlinx.datetime.DayOfWeek
import kotlinx.serialization.Serializable

/**
 * The repeat dialog's fields: freq is "days", "weeks", "months" or "years", and monthlyType 0
 * repeats on the day of the month, 1 on the nth weekday.
 */
@Serializable
data class RecurrenceParams(
    val freq: String,
    val interval: Int,
    val daysOfWeek: List<DayOfWeek>,
    val monthlyType: Int,
    val endCondition: RRule.EndCondition,
)

/**
 * The dialog's fields for a rule, so that it opens on the rule being edited.
 */
fun RRule.toRecurrenceParams(): RecurrenceParams = when (this) {
    is RRule.EveryXDays -> RecurrenceParams("days", days, emptyList(), 0, endCondition)
    is RRule.EveryXWeeks -> RecurrenceParams("weeks", weeks, daysOfWeek, 0, endCondition)
    is RRule.EveryXMonths -> RecurrenceParams("months", months, emptyList(), type, endCondition)
    is RRule.EveryXYears -> RecurrenceParams("years", years, emptyList(), 0, endCondition)
}
