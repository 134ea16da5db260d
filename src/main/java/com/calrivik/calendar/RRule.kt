/*
 * Represents calendar recurrence rules as daily, weekly, monthly or yearly variants, each with an
 * interval and an end condition. Each variant can turn itself into an iCalendar RRULE string and a
 * short English label. asString builds "FREQ=...;INTERVAL=...", adds any BYDAY part, then appends
 * the suffix from toRRuleSuffix. parse reverses this by splitting on ";" and "=" and choosing the
 * end condition and variant. The first day is passed to asString because the monthly nth-weekday
 * form derives its BYDAY from it.
 */
package com.calrivik.calendar

import com.calrivik.calendar.ui.dialog.capitalcase
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.format
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

sealed interface RRule {
    val endCondition: EndCondition

    fun asString(firstDay: LocalDate): String
    fun toString(firstDay: LocalDate): String

    data class EveryXDays(val days: Int, override val endCondition: EndCondition): RRule {
        override fun asString(
            firstDay: LocalDate
        ) = "FREQ=DAILY;INTERVAL=$days${endCondition.toRRuleSuffix()}"

        override fun toString(firstDay: LocalDate): String {
            return "Every $days days"
        }
    }
    data class EveryXWeeks(val weeks: Int, val daysOfWeek: List<DayOfWeek>, override val endCondition: EndCondition): RRule {
        /**
         * Days are sorted into enum order (Monday first) so equal sets give the same string, and
         * BYDAY is left out entirely when the list is empty.
         */
        override fun asString(
            firstDay: LocalDate
        ) = "FREQ=WEEKLY;INTERVAL=$weeks${if (daysOfWeek.isEmpty()) "" else ";BYDAY=" + daysOfWeek.sorted().joinToString(",") { it.toIcal() }}${endCondition.toRRuleSuffix()}"

        override fun toString(firstDay: LocalDate): String {
            return "Every $weeks weeks on " + daysOfWeek.joinToString(", ") { it.name.take(3).capitalcase() }
        }
    }
    data class EveryXMonths(val months: Int, val type: Int, override val endCondition: EndCondition): RRule { // 0: Day of the month, 1: nth weekday of the month
        override fun asString(
            firstDay: LocalDate
        ): String {
            var res = "FREQ=MONTHLY;INTERVAL=$months"
            // Any type other than 1 adds nothing here. For example, if firstDay is Tuesday the
            // 15th, then (15 - 1) / 7 + 1 = 3, giving ";BYDAY=3TU".
            val extra: String = if(type == 1) {
                val dayOfWeek = firstDay.dayOfWeek.toIcal()
                val dayOfMonth = firstDay.day
                ";BYDAY=${(dayOfMonth - 1) / 7 + 1}$dayOfWeek"
            } else ""
            res += extra
            res += endCondition.toRRuleSuffix()
            return res
        }

        override fun toString(firstDay: LocalDate): String {
            return "Every $months months"
        }
    }
    data class EveryXYears(val years: Int, override val endCondition: EndCondition): RRule {
        override fun asString(
            firstDay: LocalDate
        ) = "FREQ=YEARLY;INTERVAL=$years${endCondition.toRRuleSuffix()}"

        override fun toString(firstDay: LocalDate): String {
            return "Every $years years"
        }
    }

    @Serializable
    sealed interface EndCondition {
        @Serializable
        data class Count(val count: Long) : EndCondition

        @Serializable
        data class Until(@Serializable(with = LocalDateIso8601Serializer::class) val date: LocalDate) : EndCondition

        @Serializable
        object Never : EndCondition
    }

    companion object {
        fun parse(content: String): RRule? {
            if(content.isBlank()) return null
            // The return inside associate exits parse itself, so one part without exactly one "="
            // rejects the whole rule. Everything is uppercased, and a repeated key keeps its last
            // value.
            val data = content.removePrefix("RRULE:").trim().split(";").associate {
                val parts = it.split("=")
                if (parts.size != 2) return null
                parts[0].uppercase() to parts[1].uppercase()
            }

            val freq = data["FREQ"] ?: return null
            // A missing or non-numeric INTERVAL falls back to 1.
            val interval = data["INTERVAL"]?.toIntOrNull() ?: 1

            // COUNT is checked before UNTIL, so it wins when both are present. An unparseable
            // COUNT becomes 1.
            val endCondition = when {
                data.containsKey("COUNT") -> EndCondition.Count(data["COUNT"]?.toLongOrNull() ?: 1)
                data.containsKey("UNTIL") -> {
                    // Any time part after the date is dropped. A value shorter than 8 characters
                    // throws in substring, and an impossible date such as month 13 throws in
                    // LocalDate; both end in null.
                    val datePart = data["UNTIL"]!!.take(8) // Extract YYYYMMDD
                    try {
                        EndCondition.Until(LocalDate(datePart.substring(0, 4).toInt(), datePart.substring(4, 6).toInt(), datePart.substring(6, 8).toInt()))
                    } catch (e: Exception) { return null }
                }
                else -> EndCondition.Never
            }

            return when (freq) {
                "DAILY" -> EveryXDays(interval, endCondition)
                "WEEKLY" -> {
                    val byday = data["BYDAY"]
                    // Codes are matched as a prefix of the enum name, for example "MO" to MONDAY.
                    // Codes that match nothing are silently dropped.
                    val days = byday?.split(",")?.mapNotNull { d ->
                        DayOfWeek.entries.find { it.name.startsWith(d.take(2)) }
                    } ?: emptyList()
                    EveryXWeeks(interval, days, endCondition)
                }
                "MONTHLY" -> {
                    // If BYDAY contains digits (like 2TU), it's type 1 (nth weekday),
                    // otherwise it's type 0 (standard day of the month implied by DTSTART).
                    val byday = data["BYDAY"]
                    // Only the form is kept, not the ordinal or the weekday; asString recomputes
                    // both from firstDay.
                    val type = if (byday != null && byday.any { it.isDigit() }) 1 else 0
                    EveryXMonths(interval, type, endCondition)
                }
                "YEARLY" -> EveryXYears(interval, endCondition)
                else -> null
            }
        }
    }
}

/**
 * The iCalendar two-letter code of a weekday, "MO" to "SU".
 */
fun DayOfWeek.toIcal(): String = name.take(2)

/**
 * The RRULE ending of the condition, read back by RRule.parse: ";COUNT=n", ";UNTIL=yyyyMMdd" or
 * nothing for Never.
 */
fun RRule.EndCondition.toRRuleSuffix(): String = when (this) {
    is RRule.EndCondition.Count -> ";COUNT=$count"
    is RRule.EndCondition.Until -> ";UNTIL=${date.format(LocalDate.Formats.ISO_BASIC)}"
    // Never adds nothing, so the rule ends after INTERVAL or BYDAY.
    RRule.EndCondition.Never -> ""
}
