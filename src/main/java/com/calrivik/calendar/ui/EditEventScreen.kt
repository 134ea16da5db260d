/*
 * Shows the event form and writes it through ContactViewModel.saveEvent. The fields are seeded
 * once, from the stored event or from defaults, and then live in remembered state. Each picker is
 * a Route dialog pushed on the back stack. It returns its value through LocalNavResultRegistry
 * under its key, and one collector per key writes the matching fields. Save builds an Event from
 * the fields, using midnight times and UTC for all-day events, writes it, and pops the screen.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Event
import com.calrivik.calendar.R
import com.calrivik.calendar.RRule
import com.calrivik.calendar.Route
import com.calrivik.calendar.toRecurrenceParams
import com.calrivik.calendar.vutil.LocalNavResultRegistry
import com.calrivik.calendar.vutil.pop
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime

/**
 * Edits the event with this id, or a new one when id is null. Each picker returns its value under
 * its own key, and Save writes the event and returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditEventScreen(viewModel: ContactViewModel, id: Long?, backStack: NavBackStack<Route>) {
    // Collected as state, so the calendar row and the Save button follow changes in the provider.
    val calendars by viewModel.calendars.collectAsState()
    // Read once, so that the fields keep what the user types
    val event = remember { viewModel.events.value.firstOrNull { it.id != null && it.id == id } }
    val systemZone = TimeZone.currentSystemDefault()
    // A new event starts on the viewed date at 9 AM and lasts an hour
    val newDate = viewModel.lastViewedDate.value ?: Clock.System.now().toLocalDateTime(systemZone).date

    val title = remember { mutableStateOf(event?.title ?: "") }
    val description = remember { mutableStateOf(event?.description ?: "") }
    val location = remember { mutableStateOf(event?.location ?: "") }
    // A new event goes to the first writable calendar. When there is none this is -1, the lookup
    // below finds nothing, and Save stays disabled.
    val calendarId = remember { mutableStateOf(event?.calendarID ?: calendars.firstOrNull { it.canModify }?.id ?: -1L) }
    val allDay = remember { mutableStateOf(event?.allDay ?: false) }
    val startDate = remember { mutableStateOf(event?.startDateTimeDisplay?.date ?: newDate) }
    val startTime = remember { mutableStateOf(event?.startDateTimeDisplay?.time ?: LocalTime(9, 0)) }
    val endDate = remember { mutableStateOf(event?.endDateTimeDisplay?.date ?: newDate) }
    val endTime = remember { mutableStateOf(event?.endDateTimeDisplay?.time ?: LocalTime(10, 0)) }
    // A new event takes the system zone, which the timezone picker can change.
    val timezone = remember { mutableStateOf(event?.timezone ?: systemZone.id) }
    val repeat = remember { mutableStateOf(event?.rrule != null) }
    // A default daily rule is kept even while Repeat is off, so turning Repeat on has a rule to
    // show and edit. It is saved only when repeat is true.
    val rrule = remember { mutableStateOf<RRule>(event?.rrule ?: RRule.EveryXDays(1, RRule.EndCondition.Never)) }

    val registry = LocalNavResultRegistry.current
    // Keyed on the registry, so the collectors restart if it changes. Each collector runs in its
    // own coroutine and is handed only the states it may write: the start collectors get every
    // date and time field and the zone, and the end ones get the fields they are checked against.
    LaunchedEffect(registry) {
        listOf(
            StartDateResultCollector("startDate", timezone, startDate, startTime, endDate, endTime),
            StartTimeResultCollector("startTime", timezone, startDate, startTime, endDate, endTime),
            EndDateResultCollector("endDate", startDate, endDate),
            EndTimeResultCollector("endTime", endDate, startDate, startTime, endTime),
            CalendarResultCollector("calendar", calendarId),
            TimezoneResultCollector("timezone", timezone),
            RRuleResultCollector("rrule", rrule),
        ).forEach { launch { registry.results.collect(it) } }
    }

    // The chosen calendar must still exist and be writable. Otherwise Save is disabled and the row
    // reads Select calendar.
    val calendar = calendars.firstOrNull { it.id == calendarId.value && it.canModify }
    // On Save, an all-day event is written with midnight on both dates and with UTC, as
    // toContentValues and getAllEvents expect. The typed times and zone stay in state but are not
    // saved. The stored color is carried over, and a new event gets null.
    Scaffold(topBar = {
        TopAppBar(navigationIcon = {
            IconButton(onClick = { backStack.pop() }) {
                Icon(painterResource(R.drawable.close_24px), null)
            }
        }, title = { Text(if (event == null) "New event" else "Edit event") }, actions = {
            TextButton(enabled = calendar != null, onClick = {
                val midnight = LocalTime(0, 0)
                viewModel.saveEvent(Event(
                    id = event?.id,
                    title = title.value,
                    description = description.value,
                    location = location.value,
                    calendarID = calendarId.value,
                    color = event?.color,
                    startDateTimeDisplay = startDate.value.atTime(if (allDay.value) midnight else startTime.value),
                    endDateTimeDisplay = endDate.value.atTime(if (allDay.value) midnight else endTime.value),
                    allDay = allDay.value,
                    timezone = if (allDay.value) "UTC" else timezone.value,
                    rrule = if (repeat.value) rrule.value else null,
                ))
                backStack.pop()
            }) { Text("Save") }
        })
    }, contentWindowInsets = WindowInsets()) { innerPadding ->
        Column(Modifier.padding(innerPadding).padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
            // Each text field writes straight into its state, so typed text lasts until Save.
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") })
            OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
            OutlinedTextField(location.value, { location.value = it }, Modifier.fillMaxWidth(), label = { Text("Location") })
            // Opens the calendar picker, whose choice comes back under "calendar" to
            // CalendarResultCollector.
            Row(Modifier.fillMaxWidth().clickable { backStack.add(Route.EditEvent.CalendarPickerDialog("calendar")) }.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Color 0 is fully transparent, so no swatch shows until a writable calendar is
                // chosen.
                Box(Modifier.size(24.dp).background(Color(calendar?.color ?: 0), RoundedCornerShape(4.dp)))
                Text(calendar?.displayName ?: "Select calendar", Modifier.padding(start = 8.dp))
            }
            // Turning All-day on hides the time buttons and the zone picker but keeps their
            // values, so turning it off again restores them.
            CheckboxRow("All-day", allDay.value) { allDay.value = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Start", Modifier.padding(end = 8.dp))
                // The start date picker has no lower bound.
                TextButton({ backStack.add(Route.EditEvent.DatePickerDialog("startDate", startDate.value, null)) }) {
                    Text(startDate.value.format(dateFormat))
                }
                if (!allDay.value) TextButton({ backStack.add(Route.EditEvent.TimePickerDialog("startTime", startTime.value, null)) }) {
                    Text(startTime.value.format(timeFormat))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("End", Modifier.padding(end = 8.dp))
                // The end date picker cannot go before the current start date.
                TextButton({ backStack.add(Route.EditEvent.DatePickerDialog("endDate", endDate.value, startDate.value)) }) {
                    Text(endDate.value.format(dateFormat))
                }
                // On a single-day event the end may not come before the start
                if (!allDay.value) TextButton({
                    // Example: with start and end both on the same date and a start at 14:00, the
                    // end time picker cannot go before 14:00. With a later end date it has no
                    // bound.
                    val minTime = if (endDate.value == startDate.value) startTime.value else null
                    backStack.add(Route.EditEvent.TimePickerDialog("endTime", endTime.value, minTime))
                }) {
                    Text(endTime.value.format(timeFormat))
                }
            }
            // Hidden for all-day events, which are always saved in UTC.
            if (!allDay.value) TextButton({ backStack.add(Route.EditEvent.TimezonePickerDialog("timezone")) }) {
                Text(timezone.value)
            }
            CheckboxRow("Repeat", repeat.value) { repeat.value = it }
            // The repeat dialog opens on the current rule
            if (repeat.value) TextButton({
                // The dialog gets the start date and the current rule, and the button text is the
                // rule described against that same start date.
                backStack.add(Route.EditEvent.RecurrenceDialog("rrule", startDate.value, rrule.value.toRecurrenceParams()))
            }) {
                Text(rrule.value.toString(startDate.value))
            }
        }
    }
}

@Composable
private fun CheckboxRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles. The Checkbox has no handler of its own, so a tap on it is handled
    // once, by the row.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, null)
        Text(label)
    }
}
