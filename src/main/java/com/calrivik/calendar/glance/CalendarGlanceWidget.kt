package com.calrivik.calendar.glance

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.calrivik.calendar.Instance
import com.calrivik.calendar.ui.atEndOfDayIn
import com.calrivik.calendar.ui.computePositionedEventsForDay
import com.calrivik.calendar.ui.theme.CalendarThemeGlance
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

class CalendarGlanceWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // Adding one month then using rangeUntil leaves endDate out of days, so days covers today
        // up to but not including the same date next month.
        val endDate = today.plus(DatePeriod(months = 1))
        val days = today.rangeUntil(endDate)

        // The query runs to the end of endDate, one day past the last entry in days.
        val instances = Instance.getInstances(context, today.atStartOfDayIn(TimeZone.currentSystemDefault()), endDate.atEndOfDayIn(TimeZone.currentSystemDefault()))

        // All-day instances form the first list and timed instances the second.
        val (multiDayInstances, singleDayInstances) = instances.partition { it.allDay }

        fun toString(i: List<Instance>): List<String> {
            return i.map {
                "${it.startDateTime} ${it.endDateTime} ${it.spanDays}"
            }
        }

        println(toString(multiDayInstances))

        // Positioned timed events of each day, followed by the all-day events covering that day
        val eventShortcuts = days.associateWith { day ->
            val instancesOnThisDay = singleDayInstances.filter {
                day in it.spanDays
            }
            val positioned = computePositionedEventsForDay(instancesOnThisDay, day)
            // Keeps the order computePositionedEventsForDay returns and drops positioned entries
            // with no matching timed instance. All-day events are then appended.
            positioned.mapNotNull { singleDayInstances.find { instance -> instance.id == it.instanceID } }.plus(multiDayInstances.filter { day in it.spanDays })
        }


        // eventShortcuts is built once, before provideContent, from this single query.
        provideContent {
            CalendarThemeGlance(context) {
                Content(eventShortcuts)
            }
        }
    }
}
