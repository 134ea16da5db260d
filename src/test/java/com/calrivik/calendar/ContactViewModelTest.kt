package com.calrivik.calendar

import android.provider.CalendarContract
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.calrivik.library.util.GenericWidgetWorker
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Robolectric tests of ContactViewModel and Instance.getInstances against the stub calendar
 * provider. Before each test, Phone installs the provider and WorkManager, and adds one "Work"
 * calendar in BLUE. The tests check four things: that saveEvent round-trips events, recurrence and
 * zone included; that saving with an id updates; that a week's instances are split into days and
 * coloured; and that a calendar change enqueues widget work that runs to success.
 */
@RunWith(AndroidJUnit4::class)
class ContactViewModelTest {
    private var work = 0L
    /**
     * A fixed Monday keeps the weekday-based recurrences and the day spans below independent of
     * when the tests run.
     */
    private val monday = LocalDate(2026, 3, 2)

    @Before
    fun setUp() {
        Phone.install()
        work = Phone.addCalendar("Work", color = Phone.BLUE)
    }

    @Test
    fun savedEventsReadBackAsTheyWereWritten() {
        val viewModel = ContactViewModel(Phone.app)
        // Repeats every two weeks on Monday and Wednesday, stops after five occurrences, and is
        // stored in a zone other than UTC. This covers interval, weekday list, end condition and
        // zone in one round trip.
        val yoga = Event(null, "Yoga", "Stretch", "Gym", work, null, monday.at(9), monday.at(10, 30), false, "Asia/Kolkata",
            RRule.EveryXWeeks(2, listOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY), RRule.EndCondition.Count(5)))
        val holiday = Event(null, "Holiday", "", "", work, null, monday.at(0), monday.at(0), true, "UTC", null)
        viewModel.saveEvent(yoga)
        viewModel.saveEvent(holiday)
        // Ids are nulled because the provider assigns them; the order must also match, yoga first.
        assertEquals(listOf(yoga, holiday), viewModel.events.value.map { it.copy(id = null) })
        // Saving an event with an id changes that event
        val pilates = yoga.copy(id = viewModel.events.value[0].id, title = "Pilates", rrule = null)
        viewModel.saveEvent(pilates)
        assertEquals(pilates, viewModel.events.value[0])
    }

    @Test
    fun instancesCoverTheirDaysInTheirColour() {
        val red = 0xFFF44336.toInt()
        // Runs 22:00 to 02:00 across midnight and carries its own colour, which should override
        // the calendar's BLUE.
        Phone.addEvent(work, "Night shift", monday.at(22), monday.plus(DatePeriod(days = 1)).at(2), color = red)
        Phone.addEvent(work, "Trip", monday.at(0), monday.plus(DatePeriod(days = 2)).at(0), allDay = true)
        // Interval 2 and count 3 give runs on Monday, Wednesday and Friday, that is days 0, 2 and
        // 4 of the week.
        Phone.addEvent(work, "Run", monday.at(7), monday.at(8), rrule = "FREQ=DAILY;INTERVAL=2;COUNT=3")
        val week = Instance.getInstances(Phone.app, monday.atStartOfDayIn(TimeZone.UTC), monday.plus(DatePeriod(days = 7)).atStartOfDayIn(TimeZone.UTC))
        val tuesday = monday.plus(DatePeriod(days = 1))
        // The expected order is by start time. The all-day Trip at Monday 00:00 comes first, then
        // Run at 07:00 and the night shift at 22:00, then the later runs. Trip ends at Wednesday's
        // midnight, so it spans only Monday and Tuesday.
        assertEquals(listOf(
            Triple("Trip", listOf(monday, tuesday), Phone.BLUE),
            Triple("Run", listOf(monday), Phone.BLUE),
            Triple("Night shift", listOf(monday, tuesday), red),
            Triple("Run", listOf(monday.plus(DatePeriod(days = 2))), Phone.BLUE),
            Triple("Run", listOf(monday.plus(DatePeriod(days = 4))), Phone.BLUE),
        ), week.map { Triple(it.eventTitle, it.spanDays, it.color) })
        // An all-day instance ends at the midnight after its last day
        assertEquals(monday.plus(DatePeriod(days = 2)).at(0), week[0].endDateTime)
    }

    @Test
    fun eachChangeRedrawsTheWidgets() {
        val viewModel = ContactViewModel(Phone.app)
        viewModel.renameCalendar(work, "Office")
        val workManager = WorkManager.getInstance(Phone.app)
        // single() makes the test fail if the rename enqueued no work or more than one request.
        var info = workManager.getWorkInfos(androidx.work.WorkQuery.fromStates(WorkInfo.State.entries)).get().single()
        // Polls every 10 ms for at most 10 seconds, until the work reaches a finished state.
        val deadline = System.currentTimeMillis() + 10_000
        while (!info.state.isFinished && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            info = workManager.getWorkInfoById(info.id).get()!!
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // Checks that the rename reached the provider's stored row, not just the view model's
        // state.
        assertEquals(listOf("Office"), Phone.rows(CalendarContract.Calendars.CONTENT_URI, "calendar_displayName").map { it["calendar_displayName"] })
    }

    @Test
    fun widgetWorkerFailsWithoutAClassName() {
        // Built with no input data, so the worker is run without any class name.
        val worker = TestListenableWorkerBuilder<GenericWidgetWorker>(Phone.app).build()
        assertEquals(ListenableWorker.Result.failure(), runBlocking { worker.doWork() })
    }
}
