/*
 * Shows the details of one event occurrence and lets the user edit or delete it. The composable
 * looks up the instance's event by eventID in the view model's events flow, then finds that
 * event's calendar by calendarID in the calendars flow. The calendar supplies the name, colour and
 * canModify flag, and canModify decides whether the edit and delete buttons appear. The dates and
 * times come from the instance and are turned into text by dateRangeString, which reads an all-day
 * end date as exclusive.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.Calendar
import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Event
import com.calrivik.calendar.Instance
import com.calrivik.calendar.R
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.pop
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.format
import kotlinx.datetime.minus

@Composable
fun EventScreen(viewModel: ContactViewModel, instance: Instance, backStack: NavBackStack<Route>) {
    val events by viewModel.events.collectAsState()
    val calendars by viewModel.calendars.collectAsState()
    // Both flows are collected as state, so this lookup runs again whenever the event list
    // changes; if nothing matches, only a text message is shown and the function returns early.
    val event = events.firstOrNull { it.id == instance.eventID }
    if(event == null) {
        Text("Event not found")
        return
    }
    // The !! throws if no calendar in the current list has the event's calendarID.
    val calendar = calendars.firstOrNull { it.id == event.calendarID }!!
    val canModify = calendar.canModify
    Scaffold(topBar = {
        TopAppBar(navigationIcon = {
            IconButton(onClick = { backStack.pop() }) {
                Icon(painterResource(R.drawable.close_24px), null)
            }
        }, title = {}, actions = {
            if(canModify) {
                IconButton(onClick = {
                    backStack.add(Route.EditEvent(event.id))
                }) {
                    Icon(painterResource(R.drawable.edit_24px), null)
                }
                // The event id must be non-null here; after asking the view model to delete, the
                // screen pops itself off the back stack.
                IconButton(onClick = {
                    viewModel.deleteEvent(event.id!!)
                    backStack.pop()
                }) {
                    Icon(painterResource(R.drawable.delete_24px), null)
                }
            }
        })
    }, contentWindowInsets = WindowInsets()) { innerPadding ->
        Column(Modifier.padding(innerPadding)) {
            ListItem(headlineContent = { Text(event.title, style = MaterialTheme.typography.titleLarge) }, supportingContent = {
                Column {
                    Text(calendar.displayName)
                    // The range comes from the instance rather than the event, so each occurrence
                    // shows its own dates.
                    Text(dateRangeString(instance.startDateTime.date, instance.endDateTime.date, instance.startDateTime.time, instance.endDateTime.time, instance.allDay))
                }
            }, leadingContent = { Box(Modifier.size(24.dp).background(Color(calendar.color), RoundedCornerShape(4.dp))) })
            // The description and location rows appear only when their text is not blank.
            if(!event.description.isBlank()) {
                ListItem(headlineContent = { Text(event.description) }, leadingContent = {
                    Icon(painterResource(R.drawable.subject_24px), null)
                })
            }
            if(!event.location.isBlank()) {
                ListItem(headlineContent = { Text(event.location) }, leadingContent = {
                    Icon(painterResource(R.drawable.location_on_24px), null)
                })
            }

        }
    }
}

fun dateRangeString(startDate: LocalDate, endDate: LocalDate, startTime: LocalTime, endTime: LocalTime, allDay: Boolean): String {
    if(allDay) {
        // For all-day events the end date is one past the last day: start on epoch day N and end
        // on day N+1 gives a single date, while end on day N+3 shows day N through day N+2.
        if(startDate.toEpochDays() + 1 == endDate.toEpochDays()) {
            // all day event, one day
            return startDate.format(dateFormat)
        } else {
            return startDate.format(dateFormat) + " - " + endDate.minus(DatePeriod(days = 1)).format(dateFormat)
        }
    } else {
        // A timed event on one date shows the date once followed by the two times; otherwise each
        // date is shown with its own time.
        if(startDate == endDate) {
            return startDate.format(dateFormat) + " • " + startTime.format(timeFormat) + " - " + endTime.format(timeFormat)
        } else {
            return startDate.format(dateFormat) + ", " + startTime.format(timeFormat) + " - " + endDate.format(dateFormat) + ", " + endTime.format(timeFormat)
        }
    }
}
