/*
 * Shows a parsed file's events with a choice of target calendar, and reports the chosen calendar
 * id through onImport. Only calendars with canModify are offered. The first of them counts as
 * chosen until the user taps another, and with none at all Import stays disabled. The event rows
 * only display the events; the screen's sole state is the selected id.
 */
package com.calrivik.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.calrivik.calendar.ui.dateFormat
import com.calrivik.calendar.ui.timeFormat
import kotlinx.datetime.format

/**
 * The events of an opened file and the writable calendars to import them into; Import hands on
 * the chosen calendar's id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportScreen(events: List<Event>, calendars: List<Calendar>, onImport: (Long) -> Unit) {
    val writable = calendars.filter { it.canModify }
    // remember keeps the choice across recompositions, but not once the screen leaves composition.
    var selectedId by remember { mutableStateOf<Long?>(null) }
    // The first writable calendar until another is chosen
    val calendarId = selectedId ?: writable.firstOrNull()?.id
    Scaffold(topBar = {
        TopAppBar(title = { Text("Import ${events.size} events") }, actions = {
            TextButton(onClick = { onImport(calendarId!!) }, enabled = calendarId != null) { Text("Import") }
        })
    }, contentWindowInsets = WindowInsets()) { innerPadding ->
        LazyColumn(Modifier.padding(innerPadding)) {
            // The row and the radio both set the selection. The radio is checked against the
            // effective calendarId, so the default calendar shows as checked before any tap.
            items(writable) { calendar ->
                Row(Modifier.fillMaxWidth().clickable { selectedId = calendar.id }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(calendar.id == calendarId, { selectedId = calendar.id })
                    // Color(Int) reads the provider's color as ARGB.
                    Box(Modifier.size(16.dp).background(Color(calendar.color), RoundedCornerShape(4.dp)))
                    Text(calendar.displayName, Modifier.padding(start = 8.dp))
                }
            }
            // Timed events add the start time, as in "Tue, Mar 5, 2024 • 9:05 PM", while all-day
            // events show the date alone.
            items(events) { event ->
                val start = event.startDateTimeDisplay
                ListItem(headlineContent = { Text(event.title) }, supportingContent = {
                    Text(start.date.format(dateFormat) + if (event.allDay) "" else " • " + start.time.format(timeFormat))
                })
            }
        }
    }
}
