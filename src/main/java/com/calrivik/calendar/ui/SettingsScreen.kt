/*
 * Shows a settings list of calendars grouped by account name, with a visibility checkbox per
 * calendar and a closing line built from CalendarCrypto.getMyFingerprint(). Calendars and
 * visibility come from view model flows, so the list recomposes when either emits. A locally
 * remembered selected calendar id drives both the row highlight and whether the rename and delete
 * actions appear. Adding, renaming, deleting and going back all work by changing the shared
 * NavBackStack rather than by opening dialogs here.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack

import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.pop

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: ContactViewModel, backStack: NavBackStack<Route>) {
    val calendars by viewModel.calendars.collectAsState()
    val visibility by viewModel.calendarVisibility.collectAsState()
    // Null means nothing is selected, which hides the rename and delete buttons; the value
    // survives recomposition but resets when this screen leaves composition.
    var selectedCalendarId by remember { mutableStateOf<Long?>(null) }

    // groupBy keeps accounts in first-seen order and calendars in their original order within each
    // group, so calendars from accounts A, B, A give a group A with two entries followed by a
    // group B.
    val grouped = calendars.groupBy { it.accountName }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton({ backStack.pop()}, content = {Icon(Icons.AutoMirrored.Default.ArrowBack, null)})
                },
                actions = {
                    if (selectedCalendarId != null) {
                        // The !! is covered by the enclosing null check, and the id is read at tap
                        // time, so the pushed route carries the calendar selected at that moment.
                        IconButton(onClick = { backStack.add(Route.Settings.RenameCalendar(selectedCalendarId!!)) }, content = {
                            Icon(Icons.Default.Edit, contentDescription = "Rename")
                        })
                        IconButton(onClick = {backStack.add(Route.Settings.DeleteCalendar(selectedCalendarId!!))}, content = {
                            Icon(Icons.Default.Delete, contentDescription = "Delete Calendar")
                        })
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { backStack.add(Route.Settings.AddCalendar()) }) {
                Icon(Icons.Default.Add, contentDescription = "Add New Calendar")
            }
        },
        contentWindowInsets = WindowInsets()
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(8.dp),
            ) {
                // Each account adds one header item followed by one item per calendar, all in the
                // same lazy list.
                grouped.forEach { (account, cals) ->
                    item {
                        Text(
                            text = account.ifEmpty { "(No account)" },
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                    // Tapping the selected row clears the selection and tapping any other row
                    // replaces it, so at most one calendar is selected at a time.
                    items(cals) { cal ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start=8.dp).
                        background(if (cal.id == selectedCalendarId) Color.LightGray else Color.Transparent)
                            .clickable(onClick = {
                                if (cal.id == selectedCalendarId) selectedCalendarId = null
                                else selectedCalendarId = cal.id
                            })
                        ) {
                            // A calendar missing from the visibility map, or mapped to false,
                            // shows unchecked. The new value goes to the view model, and the box
                            // reflects it once calendarVisibility emits.
                            Checkbox(
                                checked = visibility[cal.id] == true,
                                onCheckedChange = { viewModel.setCalendarVisibility(cal.id, it) },
                            )
                            Column {
                                Text(text = cal.name, fontWeight = FontWeight.Bold)
                                // The type and description lines are drawn only when those fields
                                // are non-null.
                                cal.type?.let { t -> Text(text = "Type: $t") }
                                cal.description?.let { d -> Text(text = d) }
                            }
                        }
                    }
                }
                // This item comes after every account group, so it always sits at the end of the
                // list.
                item {
                    Text(text= "Security Hash: " + CalendarCrypto.getMyFingerprint())
                }
            }
        }
    }
}
