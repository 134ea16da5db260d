/*
 * Shows a dialog for editing how an item repeats. It starts from an optional set of recurrence
 * parameters and a start date, and returns the chosen rule to whoever opened it. Five remembered
 * state holders store the frequency, interval text, monthly type, selected weekdays and end
 * condition, and every control in the dialog edits them directly. Save turns these states into a
 * frequency-specific `RRule`, sends it to the navigation result registry under `resultKey` and
 * pops the back stack. A chosen "until" date comes back separately through a second key built from
 * `resultKey`. The `ordinal` and `capitalcase` helpers format the labels.
 */
package com.calrivik.calendar.ui.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.RRule
import com.calrivik.calendar.RecurrenceParams
import com.calrivik.calendar.Route
import com.calrivik.calendar.ui.dateFormat
import com.calrivik.calendar.vutil.LocalNavResultRegistry
import com.calrivik.calendar.vutil.ResultEffect
import com.calrivik.calendar.vutil.pop
import kotlinx.coroutines.launch
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.format

@Composable
fun RecurrenceDialog(backStack: NavBackStack<Route>, resultKey: String, startDate: LocalDate, initial: RecurrenceParams?) {

    val registry = LocalNavResultRegistry.current
    val scope = rememberCoroutineScope()

    // `remember` has no keys, so `initial` is read only on the first composition, and later
    // changes to the argument do not reset these states. A missing `initial` gives a daily rule,
    // every 1, never ending, with no weekdays and monthly type 0.
    val freq = remember { mutableStateOf(initial?.freq ?: "days") }
    // The interval is kept as raw text so the field can hold anything the user types. It is only
    // parsed when Save is pressed.
    val interval = remember { mutableStateOf((initial?.interval ?: 1).toString()) }
    val monthlyType = remember { mutableStateOf(initial?.monthlyType ?: 0) }
    val daysOfWeek = remember { mutableStateOf(initial?.daysOfWeek ?: emptyList()) }
    val endCondition = remember { mutableStateOf(initial?.endCondition ?: RRule.EndCondition.Never) }

    // Builds a second key for the until-date result, so it cannot clash with this dialog's own
    // result. For example, a `resultKey` of "rule" gives "rule.until".
    val untilResultKey = resultKey + ".until"

    // When a `LocalDate` arrives under the derived key, it replaces the end condition with `Until`
    // of that date. The "Until" field below then shows it.
    ResultEffect<LocalDate>(untilResultKey) { date ->
        endCondition.value = RRule.EndCondition.Until(date)
    }

    // Dismissing the dialog from outside only pops the back stack, so nothing is sent under
    // `resultKey`.
    AlertDialog(
        onDismissRequest = {
            backStack.pop()
        },
        confirmButton = {
            Button(onClick = {
                val newParams = if (freq.value == "NONE") null else RecurrenceParams(
                    freq.value,
                    interval.value.toIntOrNull() ?: 1,
                    daysOfWeek.value,
                    monthlyType.value,
                    endCondition.value
                )
                // The result is either the built rule or an empty string when there is none
                val resultRRule: Any = newParams?.let {
                    // Each of the four frequencies in the dropdown maps to its own `RRule`
                    // subtype, and each subtype takes only the fields it uses. For example, weekly
                    // uses `daysOfWeek`, while daily ignores both weekdays and monthly type. Any
                    // other frequency string gives null here.
                    when(it.freq) {
                        "months" -> RRule.EveryXMonths(it.interval, it.monthlyType, it.endCondition)
                        "days" -> RRule.EveryXDays(it.interval, it.endCondition)
                        "weeks" -> RRule.EveryXWeeks(it.interval, it.daysOfWeek, it.endCondition)
                        "years" -> RRule.EveryXYears(it.interval, it.endCondition)
                        else -> null
                    }
                } ?: ""
                scope.launch {
                    // The result is sent inside a coroutine started on the composition's scope,
                    // while the pop on the next line runs straight away on the click.
                    registry.dispatchResult(resultKey, resultRRule)
                }
                backStack.pop()
            }) {
                Text("Save")
            }
        },
        dismissButton = {
            Button(onClick = {
                backStack.pop()
            }) {
                Text("Cancel")
            }
        },
        text = {
            Column(
                modifier = Modifier.padding(8.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Repeat   ")
                    // This expanded flag belongs only to this row and controls whether the
                    // frequency dropdown is open.
                    val expanded = remember { mutableStateOf(false) }
                    OutlinedTextField(
                        value = interval.value,
                        onValueChange = {
                            interval.value = it
                        },
                        leadingIcon = { Text("Every") },
                        trailingIcon = {
                            Text("${freq.value} ▼  ", modifier = Modifier.clickable { expanded.value = true })
                            DropdownMenu(expanded.value, onDismissRequest = {expanded.value = false}) {
                                // This list must match the frequency strings handled at Save. A
                                // string chosen here but missing there would produce no rule.
                                listOf("days", "weeks", "months", "years").forEach {
                                    DropdownMenuItem(text = { Text(it) }, onClick = {
                                        freq.value = it
                                        expanded.value = false
                                    })
                                }
                            }
                        }
                    )
                }
                if (freq.value == "weeks") {
                    // Weekly specific options
                    Text("On days of week")
                    // This is a local composable lambda, so each of the seven weekday buttons
                    // reads and toggles the same shared `daysOfWeek` state.
                    val dayOfWeekButton: @Composable (DayOfWeek) -> Unit = { d ->
                        val isSelected = daysOfWeek.value.contains(d)
                        Surface(
                            modifier = Modifier.clickable {
                                // Clicking toggles the day in or out. Because it is a list, newly
                                // added days go at the end, so the stored order follows the order
                                // of the clicks.
                                daysOfWeek.value = if (daysOfWeek.value.contains(d)) daysOfWeek.value - d
                                else daysOfWeek.value + d
                            },
                            shape = CircleShape,
                            color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            Box(modifier = Modifier.size(50.dp), contentAlignment = Alignment.Center) {
                                // Shortens the enum name for the label; for example, MONDAY
                                // becomes "MON" and then "Mon".
                                Text(d.name.take(3).capitalcase())
                            }
                        }
                    }
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // `DayOfWeek.entries` runs Monday to Sunday, so this first row holds
                            // Monday to Thursday.
                            DayOfWeek.entries.take(4).forEach { dayOfWeekButton(it) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The second row holds the remaining three days, Friday to Sunday.
                            DayOfWeek.entries.drop(4).forEach { dayOfWeekButton(it) }
                        }
                    }
                }

                if (freq.value == "months") {
                    Text("Monthly type")
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                        // Monthly type 0 means "the same day number as the start date". For
                        // example, a start on the 15th shows the label "15th".
                        SegmentedButton(
                            selected = monthlyType.value == 0, onClick = { monthlyType.value = 0 },
                            shape = SegmentedButtonDefaults.itemShape(0, 2), label = {
                                Text(ordinal(startDate.day))
                            })

                        SegmentedButton(
                            selected = monthlyType.value == 1, onClick = { monthlyType.value = 1 },
                            shape = SegmentedButtonDefaults.itemShape(1, 2), label = {
                                Text(ordinal(((startDate.day - 1) / 7) + 1) + " " + startDate.dayOfWeek.name.take(3).capitalcase())
                            })
                    }
                }
                Text("End")
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    SegmentedButton(
                        selected = endCondition.value is RRule.EndCondition.Never,
                        onClick = { endCondition.value = RRule.EndCondition.Never },
                        shape = SegmentedButtonDefaults.itemShape(0, 3),
                        label = { Text("Never") })

                    // Clicking "After #" always resets the count to 1, even if a count was already
                    // set.
                    SegmentedButton(
                        selected = endCondition.value is RRule.EndCondition.Count,
                        onClick = { endCondition.value = RRule.EndCondition.Count(1) },
                        shape = SegmentedButtonDefaults.itemShape(1, 3),
                        label = { Text("After #") })

                    // Clicking "Until" starts from the event's start date, until a picked date
                    // arrives through the derived key.
                    SegmentedButton(
                        selected = endCondition.value is RRule.EndCondition.Until,
                        onClick = { endCondition.value = RRule.EndCondition.Until(startDate) },
                        shape = SegmentedButtonDefaults.itemShape(2, 3),
                        label = { Text("Until") })
                }

                val currentEndCondition = endCondition.value
                if(currentEndCondition is RRule.EndCondition.Count) {
                    // This text state exists only while the Count branch is shown, and it starts
                    // from the current count. It keeps the raw text, while the end condition falls
                    // back to 1 for input that is not a number. For example, "" gives `Count(1)`
                    // and "12" gives `Count(12)`.
                    val countString = remember { mutableStateOf(currentEndCondition.count.toString()) }
                    OutlinedTextField(value = countString.value, onValueChange = {
                        countString.value = it
                        endCondition.value = RRule.EndCondition.Count(it.toLongOrNull() ?: 1L)
                    }, label = { Text("Occurrences") })
                }
                if(currentEndCondition is RRule.EndCondition.Until) {
                    val untilString = "Until: ${currentEndCondition.date.format(dateFormat)}"
                    // The interaction source is shared between the read-only field and the effect,
                    // so the effect can watch presses on the field.
                    val interactionSource = remember { MutableInteractionSource() }
                    // The effect is keyed on the remembered source, so it starts once when the
                    // Until branch appears and stops when the branch leaves. It receives the back
                    // stack, the derived key, the start date and the end-condition state.
                    LaunchedEffect(interactionSource) {
                        collectUntilPress(interactionSource, backStack, untilResultKey, startDate, endCondition)
                    }
                    OutlinedTextField(value = untilString, readOnly = true, onValueChange = {}, interactionSource = interactionSource)
                }
            }
        }
    )
}

/**
 * The checks against `n % 100` come first so that 11 to 20 always get "th". For example, 11 gives
 * "11th", 21 falls through to the last digit and gives "21st", and 112 gives "112th".
 */
private fun ordinal(n: Int): String {
    val suffix = when {
        n % 100 == 1 -> "st"
        n % 100 == 2 -> "nd"
        n % 100 == 3 -> "rd"
        n % 100 in 4..20 -> "th"
        n % 10 == 1 -> "st"
        n % 10 == 2 -> "nd"
        n % 10 == 3 -> "rd"
        else -> "th"
    }
    return "$n$suffix"
}

/**
 * Makes the first character upper case and the rest lower case; for example, "mON" becomes "Mon"
 * and an empty string stays empty.
 */
fun String.capitalcase(): String = take(1).uppercase() + drop(1).lowercase()
