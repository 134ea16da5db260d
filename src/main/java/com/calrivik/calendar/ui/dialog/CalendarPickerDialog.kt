/*
 * Shows a dialog listing only the calendars the user can modify, grouped under account-name
 * headers, and hands the tapped calendar's id back through the navigation result registry under
 * the caller's resultKey. The calendars come from the ContactViewModel flow, so the list
 * recomposes whenever that flow emits. Dismissing the dialog or pressing Cancel pops the back
 * stack without dispatching any result.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.LocalNavResultRegistry
import com.calrivik.calendar.vutil.pop
import kotlinx.coroutines.launch

@Composable
fun CalendarPickerDialog(backStack: NavBackStack<Route>, resultKey: String) {
    val registry = LocalNavResultRegistry.current
    val scope = rememberCoroutineScope()
    val vm = viewModel<ContactViewModel>()
    val calendars by vm.calendars.collectAsState()
    val writable = calendars.filter { it.canModify }
    // Calendars with an empty account name are grouped under "(Local)". groupBy keeps accounts in
    // the order they first appear, and keeps calendars in their original order within each
    // account.
    val byAccount = writable.groupBy { it.accountName.ifEmpty { "(Local)" } }
    
AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = { Button(onClick = { backStack.pop() }) { Text("Cancel") } },
        title = { Text("Select calendar") },
        text = {
            LazyColumn(modifier = Modifier.height(320.dp)) {
                // Each account adds one header item and then one row per calendar, so an account
                // with 3 writable calendars yields 4 list entries.
                for ((account, list) in byAccount) {
                    item { Text(account, modifier = Modifier.padding(8.dp)) }
                    items(list.size) { i ->
                        val calendar = list[i]
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // dispatchResult runs in a launched coroutine, so the pop on
                                    // the next line does not wait for it to finish.
                                    scope.launch { registry.dispatchResult(resultKey, calendar.id) }
                                    backStack.pop()
                                }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A 16dp swatch filled with the calendar's color appears before its
                            // name.
                            Box(modifier = Modifier.size(16.dp).background(Color(calendar.color)))
                            Text(calendar.displayName, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }
        }
    )
}
