/*
 * Keys for the app's Navigation 3 back stack, each @Serializable so the stack can be saved and
 * restored. Dialog keys sit inside the screen that opens them, but each is a Route of its own. The
 * editor's dialogs carry the key that its result collectors listen on, and minDate or minTime sets
 * the lowest value the picker allows.
 */
package com.calrivik.calendar

import androidx.navigation3.runtime.NavKey
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

@Serializable
sealed interface Route : NavKey {
    @Serializable
    data object Calendar : Route {
        @Serializable
        data class GotoDialog(val dateViewing: LocalDate) : Route
    }

    /**
     * Carries the whole Instance rather than an id, which is why Instance is serializable.
     */
    @Serializable
    data class Event(val instance: Instance) : Route

    @Serializable
    data object Settings : Route {
        @Serializable
        data class ChangeColor(val id: Long) : Route

        @Serializable
        class AddCalendar : Route

        @Serializable
        data class RenameCalendar(val id: Long) : Route

        @Serializable
        data class DeleteCalendar(val id: Long) : Route
    }

    /**
     * The event editor, for a new event when id is null. Its dialogs return their result under key.
     */
    @Serializable
    data class EditEvent(val id: Long?) : Route {
        @Serializable
        data class DatePickerDialog(val key: String, val initialDate: LocalDate, val minDate: LocalDate?) : Route

        @Serializable
        data class TimePickerDialog(val key: String, val initialTime: LocalTime, val minTime: LocalTime?) : Route

        @Serializable
        data class CalendarPickerDialog(val key: String) : Route

        @Serializable
        data class TimezonePickerDialog(val key: String) : Route

        @Serializable
        data class RecurrenceDialog(val key: String, val startDate: LocalDate, val initial: RecurrenceParams?) : Route
    }
}
