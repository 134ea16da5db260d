/*
 * Shows a dialog that lists every time zone ID the Java runtime knows, each with its current UTC
 * offset, and lets the user narrow the list by typing. Tapping a row sends that zone ID back
 * through the navigation result registry under the caller's key, then pops the dialog. Dismissing
 * the dialog or pressing Done pops it without sending a result.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.LocalNavResultRegistry
import com.calrivik.calendar.vutil.pop
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

@Composable
fun TimezonePickerDialog(backStack: NavBackStack<Route>, resultKey: String) {
    val registry = LocalNavResultRegistry.current
    val scope = rememberCoroutineScope()

    // Get all available timezones
    val availableTimezones = ZoneId.getAvailableZoneIds().toList().sorted()
    // The query survives recompositions but starts empty each time the dialog enters composition
    // again.
    var searchQuery by remember { mutableStateOf("") }

    // Pair each timezone with its current UTC offset
    val timezonesWithOffsets = remember(availableTimezones) {
        availableTimezones.map { zoneId ->
            val zone = ZoneId.of(zoneId)
            // The offset is taken at the moment the list is built, so a zone with daylight saving
            // shows a different value depending on the season, e.g. Europe/London is UTC+00:00 in
            // winter and UTC+01:00 in summer.
            val offset = ZonedDateTime.now(zone).offset
            // A zero offset has the ID "Z", while others look like "+05:30", so zero is rewritten
            // to give the uniform form "UTC+00:00" that a search for "+00:00" can match.
            val offsetString = "UTC${if (offset.id == "Z") "+00:00" else offset.id}"
            Pair(zoneId, offsetString)
        }
    }

    // Filter timezones based on search query
    val filteredTimezones = if (searchQuery.isBlank()) {
        timezonesWithOffsets
    } else {
        // This is a case-insensitive substring match on either the zone ID or the offset text, so
        // "kolkata" and "+05:30" both find Asia/Kolkata.
        timezonesWithOffsets.filter { (zoneId, offset) ->
            zoneId.contains(searchQuery, ignoreCase = true) ||
                    offset.contains(searchQuery, ignoreCase = true)
        }
    }

    // Neither path here dispatches a result, so the caller's key receives nothing when the user
    // closes the dialog this way.
    AlertDialog(
        onDismissRequest = { pop(backStack) },
        confirmButton = {
            Button(onClick = { pop(backStack) }) {
                Text("Done", fontWeight = FontWeight.Bold)
            }
        },
        title = { Text("Select Timezone") },
        text = {
            Column {
                // Search field
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    label = { Text("Search timezones") }
                )

                // Timezone list
                LazyColumn(
                    modifier = Modifier.height(360.dp)
                ) {
                    items(filteredTimezones) { (zoneId, offset) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The dispatch is only launched here. The pop below runs right
                                    // away, without waiting for the launched dispatch to finish.
                                    scope.launch {
                                        registry.dispatchResult(resultKey, zoneId)
                                    }
                                    pop(backStack)
                                }
                                .padding(12.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(end = 8.dp)
                            ) {
                                // The zone ID and its offset go on separate lines, and each is cut
                                // with an ellipsis if it is too long.
                                Text(
                                    text = zoneId,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Text(
                                    text = "($offset)",
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}
