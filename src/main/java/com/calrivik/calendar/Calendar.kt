/*
 * Reads every calendar row from the Android calendar provider into Calendar values, in the order
 * the cursor returns them. The cursor indexes in the loop follow the projection's order, so the
 * two must change together. A query that returns null gives an empty list, and use closes the
 * cursor even if reading a row throws.
 */
package com.calrivik.calendar

import android.content.Context
import android.provider.CalendarContract

data class Calendar(
    val id: Long,
    val name: String,
    val displayName: String,
    val accountName: String,
    val color: Int,
    val canModify: Boolean,
    val visible: Boolean,
    val type: String? = null,
    val description: String? = null,
) {
    companion object {
        private val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.ACCOUNT_TYPE,
        )

        fun getAllCalendars(context: Context): List<Calendar> =
            context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null)?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        // A null NAME becomes empty and also serves as the display name when
                        // CALENDAR_DISPLAY_NAME is null, so displayName is never null.
                        val name = c.getString(1) ?: ""
                        add(Calendar(
                            id = c.getLong(0),
                            name = name,
                            displayName = c.getString(2) ?: name,
                            accountName = c.getString(3) ?: "",
                            color = c.getInt(4),
                            // Contributors and above may add and change events
                            canModify = c.getInt(5) >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR,
                            visible = c.getInt(6) == 1,
                            type = c.getString(7),
                        ))
                    }
                }
            } ?: emptyList()
    }
}
