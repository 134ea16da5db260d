package com.calrivik.calendar

import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calrivik.calendar.ui.theme.CalendarTheme

/**
 * Shows the events parsed from the file behind the launching intent, lets the user pick a calendar
 * to copy them into, then returns to MainActivity.
 */
class ImportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Both lists start empty, so ImportScreen first renders with nothing and recomposes
            // once the effect fills them.
            val events = remember { mutableStateOf<List<Event>>(listOf()) }
            val calendars = remember { mutableStateOf<List<Calendar>>(listOf()) }
            // Keyed on Unit, this runs once, loading calendars before parsing; with no intent
            // data, events stays empty.
            LaunchedEffect(Unit) {
                calendars.value = Calendar.getAllCalendars(this@ImportActivity)
                intent.data?.let { uri ->
                    contentResolver.openInputStream(uri)
                }?.let { stream ->
                    events.value = parseICSFile(stream)
                    println(events.value)
                }
            }
            CalendarTheme {
                // The chosen calendar id is applied to every event, which are all inserted in one
                // bulkInsert before moving on.
                ImportScreen(events.value, calendars.value, onImport = { calendarId ->
                    val contentValues = events.value.map { it.toContentValues(calendarId) }.toTypedArray()
                    contentResolver.bulkInsert(CalendarContract.Events.CONTENT_URI, contentValues)
                    startActivity(Intent(this, MainActivity::class.java))

                    finish()
                })
            }
        }
    }
}
