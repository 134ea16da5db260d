/*
 * Reads the VEVENTs of an iCalendar stream into Event values ready for toContentValues.
 * parseICSFile unfolds the lines and splits each one with parseLine, collecting one VEVENT's
 * properties by name. At END:VEVENT, toEvent builds the Event, using parseDateTime for the start
 * and end and unescape for text. The events come back with a null id and calendarID 0, with
 * all-day ends made inclusive as Event expects.
 */
package com.calrivik.calendar

import java.io.InputStream
import kotlin.time.Duration
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.format.char
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Matches the basic form with no separators, such as 20240305T090000. It takes no offset, so a
 * trailing Z is dropped before parsing.
 */
private val icsDateTime = LocalDateTime.Format {
    date(LocalDate.Formats.ISO_BASIC)
    char('T')
    hour(); minute(); second()
}

/**
 * A property line split into its name, parameters and value, as in "DTSTART;TZID=Europe/Berlin:20240305T090000".
 */
private class Property(val params: Map<String, String>, val value: String)

private fun parseLine(line: String): Pair<String, Property>? {
    // The value starts after the first colon outside a quoted parameter value
    var quoted = false
    /**
     * A colon between quotes is part of a parameter value and is skipped. A line with no other
     * colon, such as a blank one, gives null.
     */
    val colon = line.indices.firstOrNull { i ->
        if (line[i] == '"') quoted = !quoted
        line[i] == ':' && !quoted
    } ?: return null
    val parts = line.substring(0, colon).split(";")
    /**
     * Parameter names are uppercased, and values keep their case with the surrounding quotes
     * removed. A parameter without = maps to itself, and a repeated name keeps its last value.
     * Example: DTSTART;TZID=Europe/Berlin:20240305T090000 gives DTSTART, {TZID=Europe/Berlin} and
     * 20240305T090000.
     */
    val params = parts.drop(1).associate { it.substringBefore("=").uppercase() to it.substringAfter("=").trim('"') }
    return parts[0].uppercase() to Property(params, line.substring(colon + 1))
}

/**
 * A backslash before n or N becomes a newline, and one before a comma, semicolon or backslash
 * gives that character alone. Any other backslash is left as it is.
 */
private fun unescape(text: String) = Regex("""\\([nN,;\\])""").replace(text) {
    val c = it.groupValues[1]
    if (c == "n" || c == "N") "\n" else c
}

/**
 * A date-time value: a DATE (all-day), a UTC time ending in Z, a time in its TZID, or a floating
 * time, read in the system zone. Gives the time and the zone it is displayed in.
 */
private fun parseDateTime(property: Property): Pair<LocalDateTime, TimeZone> {
    val value = property.value.trim()
    return when {
        // Example: 20240305 gives midnight on that date in UTC, and 20240305T090000Z gives 09:00
        // in UTC.
        property.isDate() -> LocalDate.parse(value, LocalDate.Formats.ISO_BASIC).atTime(0, 0) to TimeZone.UTC
        value.endsWith("Z") -> icsDateTime.parse(value.dropLast(1)) to TimeZone.UTC
        else -> icsDateTime.parse(value) to (property.params["TZID"]?.let { TimeZone.of(it) } ?: TimeZone.currentSystemDefault())
    }
}

/**
 * An 8-character value counts as a date even without VALUE=DATE.
 */
private fun Property.isDate() = params["VALUE"] == "DATE" || value.trim().length == 8

private fun toEvent(properties: Map<String, Property>): Event? {
    val dtStart = properties["DTSTART"] ?: return null
    val (start, zone) = parseDateTime(dtStart)
    val allDay = dtStart.isDate()
    // DTEND is converted into the start's zone, so an end with a different TZID still shows on the
    // start's clock. DURATION is added to the start instant.
    val end = properties["DTEND"]?.let { parseDateTime(it).let { (time, endZone) -> time.toInstant(endZone).toLocalDateTime(zone) } }
        ?: properties["DURATION"]?.let { (start.toInstant(zone) + Duration.parseIsoString(it.value.trim())).toLocalDateTime(zone) }
        // Without an end, an all-day event lasts its one day and a timed one takes no time
        ?: if (allDay) start.date.plus(DatePeriod(days = 1)).atTime(0, 0) else start
    return Event(
        id = null,
        title = properties["SUMMARY"]?.value?.let(::unescape) ?: "",
        description = properties["DESCRIPTION"]?.value?.let(::unescape) ?: "",
        location = properties["LOCATION"]?.value?.let(::unescape) ?: "",
        calendarID = 0,
        color = null,
        startDateTimeDisplay = start,
        // The file's all-day end is the exclusive day after; the event's is inclusive
        endDateTimeDisplay = if (allDay) end.date.minus(DatePeriod(days = 1)).atTime(0, 0) else end,
        allDay = allDay,
        timezone = zone.id,
        rrule = properties["RRULE"]?.let { RRule.parse(it.value) },
    )
}

/**
 * The VEVENTs of an iCalendar (RFC 5545) file, with folded lines joined and escaped text read.
 */
fun parseICSFile(stream: InputStream): List<Event> {
    // A line break followed by a space or tab joins the next line onto this one, and that single
    // whitespace character is dropped.
    val lines = stream.bufferedReader().readText().replace(Regex("\r?\n[ \t]"), "").lines()
    val events = mutableListOf<Event>()
    var properties: MutableMap<String, Property>? = null
    // Components nested in a VEVENT, such as a VALARM, have properties of their own
    var nested = 0
    for (line in lines) {
        val (name, property) = parseLine(line) ?: continue
        // Component names are compared without regard to case, while the stored property keeps its
        // original value.
        val value = property.value.trim().uppercase()
        when {
            // Only lines between BEGIN:VEVENT and END:VEVENT are collected. Outside a VEVENT,
            // properties is null and the last branch does nothing.
            name == "BEGIN" && value == "VEVENT" -> properties = mutableMapOf()
            name == "END" && value == "VEVENT" -> {
                // A VEVENT without DTSTART gives null and is dropped. A property that appears
                // twice keeps its last value, because the map is keyed by name.
                properties?.let(::toEvent)?.let(events::add)
                properties = null
            }
            name == "BEGIN" && properties != null -> nested++
            name == "END" && properties != null -> nested--
            nested == 0 -> properties?.put(name, property)
        }
    }
    return events
}
