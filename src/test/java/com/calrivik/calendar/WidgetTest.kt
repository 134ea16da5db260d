/*
 * Checks the home-screen widget in two ways. First, CalendarGlanceWidget is composed into
 * RemoteViews and inflated in an AppWidgetHostView, so its texts can be read in order. Second, the
 * Content composable runs under Glance's unit-test runner so its click actions can be checked. The
 * second test then starts MainActivity with the same serialized instance extra that the widget's
 * click passes, and checks that the event's details open.
 */
package com.calrivik.calendar

import android.appwidget.AppWidgetHostView
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.action.actionParametersOf
import androidx.glance.action.toParametersKey
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasStartActivityClickAction
import androidx.glance.testing.unit.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrivik.calendar.glance.CalendarGlanceWidget
import com.calrivik.calendar.glance.Content
import com.calrivik.calendar.ui.dateFormat
import com.calrivik.calendar.ui.dateRangeString
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    /**
     * An event three days ahead checks that later days with events are listed and that the empty
     * days in between add nothing.
     */
    private val later = today.plus(DatePeriod(days = 3))
    private var work = 0L

    @Before
    fun setUp() {
        Phone.install()
        work = Phone.addCalendar("Work")
        Phone.addEvent(work, "Lunch", today.at(12), today.at(13))
        Phone.addEvent(work, "Dentist", later.at(9), later.at(9, 30))
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun listsTheComingDaysEventsUnderTheirDays() {
        // Glance composes the widget in a suspending call, so runBlocking waits for the
        // RemoteViews.
        val remoteViews = runBlocking { CalendarGlanceWidget().compose(Phone.app, size = DpSize(300.dp, 400.dp)) }
        val host = AppWidgetHostView(Phone.app)
        host.addView(remoteViews.apply(Phone.app, host))
        // A fixed 1000-pixel measure and layout give the views a size before their texts are read.
        val spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        host.measure(spec, spec)
        host.layout(0, 0, 1000, 1000)
        val texts = mutableListOf<String>()
        // walk collects TextView texts depth first. List rows come from the adapter rather than
        // from child views, so each row is built with getView and walked in turn.
        fun walk(v: View) {
            if (v is TextView) texts += v.text.toString()
            if (v is AdapterView<*>) v.adapter?.let { a -> for (i in 0 until a.count) walk(a.getView(i, null, v)) }
            else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(host)
        // The expected order is the header's day and date, then, for each day that has events, its
        // date, each title and its time range.
        assertEquals(listOf(
            "${today.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() }}, " +
                "${today.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }} ${today.day}",
            today.format(dateFormat), "Lunch", dateRangeString(today, today, today.at(12).time, today.at(13).time, false),
            later.format(dateFormat), "Dentist", dateRangeString(later, later, later.at(9).time, later.at(9, 30).time, false),
        ), texts)
    }

    @Test
    fun tappingAnEventOpensItsDetailsOverTheWeek() {
        // Lunch is the only instance between the UTC midnights of today and the later day. It is
        // turned into the same JSON that the widget's click carries.
        val lunch = Instance.getInstances(Phone.app, today.at(0).toInstant(TimeZone.UTC), later.at(0).toInstant(TimeZone.UTC)).single()
        val json = Json.encodeToString(Instance.serializer(), lunch)
        runGlanceAppWidgetUnitTest {
            // Content takes a map from each date in the coming month to its instances, and only
            // today has one.
            provideComposable { Content((today..<today.plus(DatePeriod(months = 1))).associateWith { if (it == today) listOf(lunch) else emptyList() }) }
            onNode(hasText("Lunch")).assertExists()
            // The event's click starts MainActivity and passes the JSON under the "instance"
            // parameter key.
            onNode(hasStartActivityClickAction<MainActivity>(actionParametersOf(stringPreferencesKey("instance").toParametersKey() to json))).assertExists()
            // The title opens the app without an event
            onNode(hasStartActivityClickAction<MainActivity>(actionParametersOf())).assertExists()
        }
        Phone.grant()
        // The same JSON, sent as the "instance" extra, opens the event's details showing its title
        // and calendar, while the week header's SUN is not found.
        ActivityScenario.launch<MainActivity>(Intent(Phone.app, MainActivity::class.java).putExtra("instance", json)).use {
            compose.onNodeWithText("Lunch").assertIsDisplayed()
            compose.onNodeWithText("Work").assertIsDisplayed()
            compose.onNodeWithText("SUN").assertDoesNotExist()
        }
    }
}
