/*
 * Hosts the calendar app: the activity blocks on calendar read and write permissions, then shows a
 * navigation graph of screens and dialogs. A widget tap sends an Instance as JSON under the
 * "instance" extra. Both onCreate and onNewIntent decode it into observable state, so a tap
 * reaches the UI whether the activity is new or already running. Navigation resets its back stack
 * to Calendar, or Calendar then Event, each time that instance changes. Every screen and dialog
 * shares one ContactViewModel and the same back stack.
 */
package com.calrivik.calendar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.scene.DialogSceneStrategy
import com.calrivik.calendar.ui.CalendarScreen
import com.calrivik.calendar.ui.dialog.CalendarSetDateDialog
import com.calrivik.calendar.ui.EditEventScreen
import com.calrivik.calendar.ui.EventScreen
import com.calrivik.calendar.ui.SettingsAddCalendarDialog
import com.calrivik.calendar.ui.SettingsChangeColorDialog
import com.calrivik.calendar.ui.SettingsDeleteCalendarDialog
import com.calrivik.calendar.ui.SettingsRenameCalendarDialog
import com.calrivik.calendar.ui.SettingsScreen
import com.calrivik.calendar.ui.dialog.CalendarPickerDialog
import com.calrivik.calendar.ui.dialog.DatePickerDialog
import com.calrivik.calendar.ui.dialog.RecurrenceDialog
import com.calrivik.calendar.ui.dialog.TimePickerDialogContent
import com.calrivik.calendar.ui.dialog.TimezonePickerDialog
import com.calrivik.calendar.ui.theme.CalendarTheme
import com.calrivik.calendar.vutil.MainNavigation
import com.calrivik.calendar.vutil.reset
import com.calrivik.calendar.vutil.rememberNavBackStack
import kotlinx.serialization.json.Json

class MainActivity : ComponentActivity() {
    /**
     * Both are requested together, and the app proceeds only when every entry is granted.
     */
    private val permissions = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    // The instance a widget tap opens, sent as JSON under "instance"
    private var instance by mutableStateOf<Instance?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Decoded before setContent so the first composition already opens the tapped instance.
        instance = intent.instance()
        setContent {
            // Evaluated once when first composed; after that only the permission result callback
            // changes it.
            var hasPermissions by remember {
                mutableStateOf(permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
            }
            CalendarTheme {
                if (hasPermissions) Navigation(instance)
                else NoPermissionsScreen(permissions) { hasPermissions = it }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the state recomposes Navigation, whose LaunchedEffect then rebuilds the back
        // stack for the new instance.
        instance = intent.instance()
    }

    /**
     * A missing extra yields null, while a malformed string makes decodeFromString throw.
     */
    private fun Intent.instance(): Instance? =
        getStringExtra("instance")?.let { Json.decodeFromString(Instance.serializer(), it) }
}

@Composable
fun NoPermissionsScreen(permissions: Array<String>, setHasPermissions: (Boolean) -> Unit) {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionsResult ->
        setHasPermissions(permissionsResult.all { it.value })
    }

    // Keyed on Unit, the request fires once on entry; the button lets the user ask again after a
    // denial.
    LaunchedEffect(Unit) {
        launcher.launch(permissions)
    }
    Scaffold{
        Box(Modifier.padding(it).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Button({
                launcher.launch(permissions)
            }, Modifier.align(Alignment.Center)) {
                Text("Grant Permissions")
            }
        }
    }

}

@Composable
fun Navigation(instance: Instance?) {
    val contactViewModel = viewModel<ContactViewModel>()
    // With an instance the stack is [Calendar, Event], so going back from the event lands on the
    // calendar; without one it is just [Calendar].
    val initialRoutes = listOfNotNull(
        Route.Calendar, instance?.let { Route.Event(it) }
    )
    val backstack = rememberNavBackStack<Route>(
        *initialRoutes.toTypedArray()
    )

    // Reset backstack whenever the instance changes
    LaunchedEffect(instance) {
        // This also runs on the first composition, reapplying the same routes the stack was
        // created with.
        if (instance != null) {
            backstack.reset(Route.Calendar, Route.Event(instance))
        } else {
            backstack.reset(Route.Calendar)
        }
    }

    // Each entry is chosen by the route's class, and the typed route object supplies the screen's
    // arguments.
    MainNavigation(backstack) {
        entry<Route.Calendar> {
            CalendarScreen(contactViewModel, backstack)
        }
        entry<Route.Event> { key ->
            EventScreen(contactViewModel, key.instance, backstack)
        }
        entry<Route.Settings> {
            SettingsScreen(contactViewModel, backstack)
        }
        entry<Route.EditEvent> { key ->
            EditEventScreen(contactViewModel, key.id, backstack)
        }

        // Marked with dialog metadata, so DialogSceneStrategy shows it as a dialog rather than a
        // full screen, opened at the date currently being viewed.
        entry<Route.Calendar.GotoDialog>(metadata = DialogSceneStrategy.dialog()) {
            CalendarSetDateDialog(backstack, it.dateViewing)
        }

        // Dialogs for EditEventScreen
        entry<Route.EditEvent.DatePickerDialog>(metadata = DialogSceneStrategy.dialog()) {
            // The picker dialogs receive the route's key along with its starting value and, for
            // date and time, a lower bound.
            DatePickerDialog(backstack, it.key, it.initialDate, it.minDate)
        }
        entry<Route.EditEvent.TimePickerDialog>(metadata = DialogSceneStrategy.dialog()) {
            TimePickerDialogContent(backstack, it.key, it.initialTime, it.minTime)
        }
        entry<Route.EditEvent.CalendarPickerDialog>(metadata = DialogSceneStrategy.dialog()) {
            CalendarPickerDialog(backstack, it.key)
        }
        entry<Route.EditEvent.TimezonePickerDialog>(metadata = DialogSceneStrategy.dialog()) {
            TimezonePickerDialog(backstack, it.key)
        }
        entry<Route.EditEvent.RecurrenceDialog>(metadata = DialogSceneStrategy.dialog()) {
            RecurrenceDialog(backstack, it.key, it.startDate, it.initial)
        }
        // Settings dialogs act on the calendar given by the route's id through the shared view
        // model.
        entry<Route.Settings.ChangeColor>(metadata = DialogSceneStrategy.dialog()) { key ->
            SettingsChangeColorDialog(contactViewModel, backstack, key.id)
        }
        entry<Route.Settings.AddCalendar>(metadata = DialogSceneStrategy.dialog()) { _ ->
            SettingsAddCalendarDialog(contactViewModel, backstack)
        }
        entry<Route.Settings.RenameCalendar>(metadata = DialogSceneStrategy.dialog()) { key ->
            SettingsRenameCalendarDialog(contactViewModel, backstack, key.id)
        }
        entry<Route.Settings.DeleteCalendar>(metadata = DialogSceneStrategy.dialog()) { key ->
            SettingsDeleteCalendarDialog(contactViewModel, backstack, key.id)
        }
    }
}
