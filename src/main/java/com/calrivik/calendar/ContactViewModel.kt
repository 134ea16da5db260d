/*
 * Holds the provider's calendars and events as state flows for the screens, and sends every edit
 * through change. change writes to the calendar provider, reloads both lists from it and enqueues
 * a widget redraw. The flows are never patched from the edit itself, so after each write they show
 * what the provider holds. lastViewedDate is the only state not read from the provider: the
 * screens set it, and the event editor uses it to date new events.
 */
package com.calrivik.calendar

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import androidx.lifecycle.AndroidViewModel
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.calrivik.calendar.glance.CalendarGlanceWidget
import com.calrivik.library.util.GenericWidgetWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDate

/**
 * The calendars and events of the device's calendar provider. Each change is written to the
 * provider, read back from it, and redrawn in the widgets.
 */
class ContactViewModel(application: Application) : AndroidViewModel(application) {
    private val resolver = application.contentResolver

    private val _events = MutableStateFlow<List<Event>>(emptyList())
    val events: StateFlow<List<Event>> = _events

    private val _calendars = MutableStateFlow<List<Calendar>>(emptyList())
    val calendars: StateFlow<List<Calendar>> = _calendars

    /**
     * Maps a calendar id to its VISIBLE flag and is rebuilt from the calendar list on each reload.
     * If an id appeared twice, the last row would win.
     */
    private val _calendarVisibility = MutableStateFlow<Map<Long, Boolean>>(emptyMap())
    val calendarVisibility: StateFlow<Map<Long, Boolean>> = _calendarVisibility

    private val _lastViewedDate = MutableStateFlow<LocalDate?>(null)
    val lastViewedDate: StateFlow<LocalDate?> = _lastViewedDate

    /**
     * Loads at construction, so the flows are filled before a screen first reads them.
     */
    init {
        reload()
    }

    /**
     * Both queries run synchronously on the caller's thread, as every write in change does, and
     * each replaces its whole list.
     */
    private fun reload() {
        val allCalendars = Calendar.getAllCalendars(getApplication())
        _calendars.value = allCalendars
        _calendarVisibility.value = allCalendars.associate { it.id to it.visible }
        _events.value = Event.getAllEvents(getApplication())
    }

    /**
     * Writes, reloads and redraws the widgets.
     */
    private fun change(write: () -> Unit) {
        // The write must come before the reload, or the reloaded lists would not include it.
        write()
        reload()
        updateWidgets()
    }

    private fun updateCalendar(id: Long, values: ContentValues) = change {
        resolver.update(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id), values, null, null)
    }

    fun setLastViewedDate(date: LocalDate) {
        _lastViewedDate.value = date
    }

    fun setCalendarVisibility(id: Long, visible: Boolean) =
        updateCalendar(id, ContentValues().apply { put(CalendarContract.Calendars.VISIBLE, if (visible) 1 else 0) })

    /**
     * NAME and the display name are set together, because Calendar falls back to NAME when the
     * display name is missing.
     */
    fun renameCalendar(id: Long, name: String) = updateCalendar(id, ContentValues().apply {
        put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
        put(CalendarContract.Calendars.NAME, name)
    })

    fun changeCalendarColor(id: Long, color: Int) =
        updateCalendar(id, ContentValues().apply { put(CalendarContract.Calendars.CALENDAR_COLOR, color) })

    fun deleteCalendar(id: Long) = change {
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, id), null, null)
    }

    /**
     * Adds a local calendar that the app owns, visible and writable.
     */
    fun addCalendar(name: String, color: Int) = change {
        // Only a sync adapter may add calendars; a local account needs none behind it
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        // The account columns repeat the query parameters. Owner access makes Calendar read the
        // new calendar with canModify true, so the editor and the import screen offer it.
        resolver.insert(uri, ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, name)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.CALENDAR_COLOR, color)
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        })
    }

    /**
     * Inserts the event when it has no id, else updates that event.
     */
    fun saveEvent(event: Event) = change {
        // The event's own calendarID chooses the target calendar. A null id means a new row, and
        // any other id updates that row in place.
        val values = event.toContentValues(event.calendarID)
        if (event.id == null) resolver.insert(CalendarContract.Events.CONTENT_URI, values)
        else resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id), values, null, null)
    }

    fun deleteEvent(id: Long) = change {
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null)
    }

    /**
     * Asks GenericWidgetWorker to redraw every placed calendar widget.
     */
    fun updateWidgets() {
        // The worker is told which widget to redraw by its class name under widget_class_name.
        // Each call enqueues a separate one-time request.
        val request = OneTimeWorkRequestBuilder<GenericWidgetWorker>()
            .setInputData(workDataOf("widget_class_name" to CalendarGlanceWidget::class.java.name))
            .build()
        WorkManager.getInstance(getApplication()).enqueue(request)
    }

    private companion object {
        const val LOCAL_ACCOUNT = "Local"
    }
}
