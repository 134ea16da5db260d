/*
 * Compose dialogs for a calendar app: pickers for a calendar, a date, a timezone and a recurrence
 * rule, an ICS import dialog, and settings dialogs that add, recolor, delete or rename a calendar,
 * plus an English ordinal helper. Most dialogs close by popping the shared NavBackStack, and
 * several read the LocalNavResultRegistry composition local. Calendar data comes from the
 * calendars flow of CalendarViewModel, collected as Compose state. The settings dialogs that take
 * a calId look the calendar up in that list first and pop themselves if it cannot be used.
 */
package com.calrivik.calendar.ui.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrivik.calendar.R
import com.calrivik.calendar.util.CalendarViewModel
import com.calrivik.calendar.util.RRule
import com.calrivik.calendar.util.RecurrenceParams
import com.calrivik.library.util.NavBackStack
import com.calrivik.library.util.LocalNavResultRegistry
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import java.time.ZoneId
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Picks a target calendar: only calendars with canModify are offered, grouped by account name, and
 * the view model comes from viewModel() in the current owner scope rather than from a parameter.
 */
@Composable
fun CalendarPickerDialog(backStack: NavBackStack, onResult: String) {
    val registerForResult = LocalNavResultRegistry.current
    val scope = rememberCoroutineScope()
    val calVm: CalendarViewModel = viewModel()
    val calendars by calVm.calendars.collectAsState()
    val editableCalendars = calendars.filter { it.canModify }
    val localLabel = stringResource(R.string.local_account)
    // A blank account name falls under the localized local-account label, so calendars with names
    // "", "" and "a" form two groups: the label with two calendars, and "a" with one.
    val accountGroups = editableCalendars.groupBy { it.accountName.ifEmpty { localLabel } }
    AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        title = {},
        text = {},
        dismissButton = null
    )
}
@Composable
fun CalendarSetDateDialog(backStack: NavBackStack, initialDate: LocalDate) {
    val registerForResult = LocalNavResultRegistry.current
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialDate.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds(),
    )
    val scope = rememberCoroutineScope()
    DatePickerDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        dismissButton = {}
    ) {
        DatePicker(state = datePickerState)
    }
}
/**
 * Drives an ICS import from the view model's parsedIcsEvents and calendars flows, with local state
 * for the chosen target calendar, an importing flag, a success flag and a status text.
 */
@Composable
fun ImportIcsDialog(
    viewModel: CalendarViewModel,
    icsBlobIds: List<Any?>,
    onDismiss: () -> Unit,
) {
    val importResult by viewModel.parsedIcsEvents.collectAsState()
    val calendars by viewModel.calendars.collectAsState()

    // A null value means no target calendar has been chosen yet.
    var selectedCalId by remember { mutableStateOf<Long?>(null) }
    var isImporting by remember { mutableStateOf(false) }
    var showSuccess by remember { mutableStateOf(false) }
    var importStatus by remember { mutableStateOf("") }

    LaunchedEffect(icsBlobIds) {

    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    LaunchedEffect(importResult) {

    }

    // This success dialog is drawn in addition to whichever dialog the when below picks, and
    // dismissing it only clears showSuccess.
    if (showSuccess) {
        AlertDialog(
            onDismissRequest = { showSuccess = false },
            confirmButton = {},
            dismissButton = {},
            title = {},
            text = {}
        )
    }

    when {
        // A null import result picks the first dialog and a non-null result picks the second, and
        // both dismiss through onDismiss.
        importResult == null -> {
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {},
                title = {

                },
                text = {},
                dismissButton = null
            )
        }
        else -> {
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {},
                dismissButton = {

                },
                title = {

                },
                text = {}
            )
        }
    }
}
/**
 * Edits a recurrence rule, seeding each field from currentParams; with null params the defaults
 * are freq "days", interval "1", monthlyType 0, no weekdays, end condition Never, empty BY lists
 * and a null wkst.
 */
@Composable
fun RecurrenceDialog(
    backStack: NavBackStack,
    eventId: String,
    startDate: LocalDate,
    currentParams: RecurrenceParams?
) {
    val registerForResult = LocalNavResultRegistry.current
    val scope = rememberCoroutineScope()
    var freq by remember { mutableStateOf(currentParams?.freq ?: "days") }
    // The interval is held as text, so 3 becomes "3".
    var intervalStr by remember { mutableStateOf("${currentParams?.interval ?: 1}") }

    var monthlyType by remember { mutableIntStateOf(currentParams?.monthlyType ?: 0) }

    var selectedDaysOfWeek by remember {
        mutableStateOf<List<String>>(currentParams?.daysOfWeek ?: emptyList())
    }

    var endType by remember {
        mutableStateOf(currentParams?.endCondition ?: RRule.EndCondition.Never)
    }

    // Advanced RRULE parts
    var byMonthDay by remember { mutableStateOf(currentParams?.byMonthDay ?: emptyList()) }
    var byMonth by remember { mutableStateOf(currentParams?.byMonth ?: emptyList()) }
    var bySetPos by remember { mutableStateOf(currentParams?.bySetPos ?: emptyList()) }
    var byYearDay by remember { mutableStateOf(currentParams?.byYearDay ?: emptyList()) }
    var byWeekNo by remember { mutableStateOf(currentParams?.byWeekNo ?: emptyList()) }
    // Unlike the BY lists, a missing week start stays null rather than becoming empty.
    var wkst by remember { mutableStateOf(currentParams?.wkst) }

    val resultRegistry = LocalNavResultRegistry.current
    LaunchedEffect(resultRegistry) {

    }

    AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        dismissButton = {},
        text = {}
    )
}
@Composable
fun SettingsAddCalendarDialog(viewModel: CalendarViewModel, backStack: NavBackStack) {
    var newCalName by remember { mutableStateOf("") }
    // Each Long literal above Int.MAX_VALUE wraps when converted: 0xFF2196F3 (4280391411) becomes
    // -14575885, the signed ARGB Int form. This start value is also the fifth palette entry below.
    var newCalColor by remember { mutableIntStateOf(0xFF2196F3.toInt()) }
    val colors = listOf(
        0xFFF44336.toInt(), 0xFFE91E63.toInt(), 0xFF9C27B0.toInt(),
        0xFF3F51B5.toInt(), 0xFF2196F3.toInt(), 0xFF009688.toInt(),
        0xFF4CAF50.toInt(), 0xFFFFC107.toInt(), 0xFFFF9800.toInt(),
        0xFF795548.toInt(), 0xFF607D8B.toInt()
    )
    AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        dismissButton = {},
        title = {},
        text = {},
    )
}
/**
 * Recolors a calendar, starting the selection from its current color.
 */
@Composable
fun SettingsChangeColorDialog(viewModel: CalendarViewModel, backStack: NavBackStack, calId: Long) {
    val calendar = viewModel.calendars.collectAsState().value.find { it.id == calId }
    // If the id is not in the collected list, the dialog pops itself and returns before any
    // remember call runs.
    if (calendar == null) { backStack.pop(); return }
    var selectedColor by remember { mutableIntStateOf(calendar.color) }
    val colors = listOf(
        0xFFF44336.toInt(), 0xFFE91E63.toInt(), 0xFF9C27B0.toInt(),
        0xFF3F51B5.toInt(), 0xFF2196F3.toInt(), 0xFF009688.toInt(),
        0xFF4CAF50.toInt(), 0xFFFFC107.toInt(), 0xFFFF9800.toInt(),
        0xFF795548.toInt(), 0xFF607D8B.toInt()
    )
    AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        dismissButton = {},
        title = {},
        text = {},
    )
}
@Composable
fun SettingsDeleteCalendarDialog(viewModel: CalendarViewModel, backStack: NavBackStack, calId: Long) {
    val calendar = viewModel.calendars.collectAsState().value.find { it.id == calId }
    if (calendar == null) { backStack.pop(); return }
    // Read-only calendars are rejected the same way as missing ones, so this dialog never shows
    // for them.
    if (!calendar.canModify) { backStack.pop(); return }
    AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        dismissButton = {},
        title = {},
        text = {},
    )
}
@Composable
fun SettingsRenameCalendarDialog(viewModel: CalendarViewModel, backStack: NavBackStack, calId: Long) {
    val calendar = viewModel.calendars.collectAsState().value.find { it.id == calId }
    if (calendar == null) { backStack.pop(); return }
    if (!calendar.canModify) { backStack.pop(); return }
    // The text field state starts from the calendar's current display name.
    var newCalName by remember { mutableStateOf(calendar.displayName) }
    AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        dismissButton = {},
        title = {},
        text = {},
    )
}
/**
 * Lets the user search every java.time zone id, each shown with its current UTC offset.
 */
@OptIn(ExperimentalTime::class)
@Composable
fun TimezonePickerDialog(backStack: NavBackStack, onResult: String) {
    val registerForResult = LocalNavResultRegistry.current
    val scope = rememberCoroutineScope()

    // The zone id set has no order, so it is sorted. A new but equal list on each recomposition
    // still hits the remember below, because keys are compared by equality.
    val allZoneIds = ZoneId.getAvailableZoneIds().toList().sorted()

    val allTimezones = remember(allZoneIds) {
        allZoneIds.map { id ->
            val utcOffset = TimeZone.of(id).offsetAt(Clock.System.now()).toString()
            // A zero offset prints as "Z", so it is rewritten to get "UTC+00:00" next to labels
            // such as "UTC+05:30".
            val displayOffset = "UTC" + if (utcOffset == "Z") "+00:00" else utcOffset
            id to displayOffset
        }
    }

    var query by remember { mutableStateOf("") }
    // A blank query, including one made only of spaces, shows every zone. Otherwise a query
    // matches the id or the offset label, ignoring case, so "+05" matches "UTC+05:30".
    val filteredZones = if (query.isBlank()) allTimezones else allTimezones.filter { (id, offset) ->
        id.contains(query, ignoreCase = true) || offset.contains(query, ignoreCase = true)
    }
    AlertDialog(
        onDismissRequest = { backStack.pop() },
        confirmButton = {},
        dismissButton = null,
        title = {},
        text = {}
    )
}
fun ordinal(n: Int): String {
    val suffix = when {
        // The 11–13 check comes first so that 12 and 112 get "th", while 22 gets "nd" from the
        // last digit.
        n % 100 in 11..13 -> "th"
        // For a negative n the remainders are negative, so no branch above else matches and -1
        // yields "-1th".
        n % 10 == 1 -> "st"
        n % 10 == 2 -> "nd"
        n % 10 == 3 -> "rd"
        else -> "th"
    }
    return "$n$suffix"
}
