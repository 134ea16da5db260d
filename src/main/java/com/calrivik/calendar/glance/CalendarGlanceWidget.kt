/*
 * Builds a home-screen widget that lists one month of calendar instances, starting today.
 * provideGlance queries the instances once for the whole range and splits them into all-day and
 * timed ones. It then maps each day to its timed instances, in computePositionedEventsForDay
 * order, followed by the all-day instances for that day. Content takes that map and renders a
 * title bar with today's date, then a lazy list with a date header and one row per instance for
 * each day that has any. Tapping the title opens MainActivity, and tapping a row opens it with the
 * instance serialized to JSON.
 */
package com.calrivik.calendar.glance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.action.toParametersKey
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.components.Scaffold
import androidx.glance.appwidget.components.TitleBar
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDefaults
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.calrivik.calendar.Instance
import com.calrivik.calendar.MainActivity
import com.calrivik.calendar.R
import com.calrivik.calendar.ui.atEndOfDayIn
import com.calrivik.calendar.ui.computePositionedEventsForDay
import com.calrivik.calendar.ui.dateFormat
import com.calrivik.calendar.ui.dateRangeString
import com.calrivik.calendar.ui.theme.CalendarThemeGlance
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.format
import kotlinx.datetime.format.DayOfWeekNames
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.Padding
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json

class CalendarGlanceWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The current date in the device's default time zone anchors both the list of days and the
        // query window.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val endDate = today.plus(DatePeriod(months = 1))
        // Adding one month and taking rangeUntil gives the days from today up to but not including
        // endDate, so starting on Mar 10 the list runs from Mar 10 through Apr 9.
        val days = today.rangeUntil(endDate)

        // The window starts at the beginning of today in the system zone, and instances outside it
        // never reach the day map.
        val instances = Instance.getInstances(context, today.atStartOfDayIn(TimeZone.currentSystemDefault()), endDate.atEndOfDayIn(TimeZone.currentSystemDefault()))

        // partition puts instances whose allDay is true in the first list and all others in the
        // second.
        val (allDayInstances, timedInstances) = instances.partition { it.allDay }

        fun toString(i: List<Instance>): List<String> {
            return i.map {
                "${it.startDateTime} ${it.endDateTime} ${it.spanDays}"
            }
        }

        println(toString(allDayInstances))

        // Positioned timed events of each day, followed by the all-day events covering that day
        val instancesByDay = days.associateWith { day ->
            val instancesOnThisDay = timedInstances.filter {
                // Because membership is checked against spanDays, a timed instance that spans
                // several days appears under each of them.
                day in it.spanDays
            }
            val positioned = computePositionedEventsForDay(instancesOnThisDay, day)
            // Positioned results carry only an instanceID, so each one is looked up again in
            // timedInstances by id. find takes the first match, and mapNotNull drops any id that
            // has no match.
            positioned.mapNotNull { timedInstances.find { instance -> instance.id == it.instanceID } }.plus(allDayInstances.filter { day in it.spanDays })
        }


        // instancesByDay is built once, before provideContent, from this single query.
        provideContent {
            // The theme wrapper supplies the GlanceTheme colors that Content reads.
            CalendarThemeGlance(context) {
                Content(instancesByDay)
            }
        }
    }
}

@Composable
fun Content(instancesByDay: Map<LocalDate, List<Instance>>) {
    // A date such as Tuesday, March 5 renders as Tue, Mar 5, and Padding.NONE keeps single-digit
    // days unpadded.
    val titleFormat = LocalDate.Format {
        dayOfWeek(DayOfWeekNames.ENGLISH_ABBREVIATED)
        chars(", ")
        monthName(MonthNames.ENGLISH_ABBREVIATED)
        chars(" ")
        day(Padding.NONE)
    }
    // This is computed the same way as days in provideGlance, which is what the non-null lookups
    // below rely on.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    // One month of days starting today, end exclusive
    val dateRange = today..<(today + DatePeriod(months = 1))
    Scaffold(
        titleBar = {
            TitleBar(
                startIcon = ImageProvider(R.drawable.calendar_today_24px),
                title = today.format(titleFormat),
                modifier = GlanceModifier.clickable(actionStartActivity<MainActivity>())
            )
        }
    ) {
        LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
            for (date in dateRange) {
                // Every date in the month range must be a key in instancesByDay, even with an
                // empty list, or this lookup throws. Days without events get no header and no
                // rows.
                if(instancesByDay[date]!!.isNotEmpty())
                item {
                    Text(date.format(dateFormat), modifier = GlanceModifier.padding(vertical = 6.dp),
                        style = TextDefaults.defaultTextStyle.copy(color = GlanceTheme.colors.onSurface))
                }
                items(instancesByDay[date]!!) {
                    Row(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        // The outer Row adds vertical spacing around the card, and the inner Row
                        // carries the background, the rounded corners and the click.
                        Row(modifier = GlanceModifier.background(GlanceTheme.colors.primaryContainer)
                            .cornerRadius(6.dp).clickable(actionStartActivity<MainActivity>(
                                parameters = actionParametersOf(
                                    stringPreferencesKey("instance").toParametersKey() to Json.encodeToString(Instance.serializer(), it)
                                )
                            ))) {
                            Box(
                                modifier = GlanceModifier.background(ColorProvider(Color(it.color))).width(8.dp).fillMaxHeight()
                            ) {}
                            Column(modifier = GlanceModifier.padding(4.dp).fillMaxWidth()) {
                                Text(it.eventTitle, style = TextStyle(fontWeight = FontWeight.Bold))
                                // The second line shows the instance's date and time span, with
                                // the allDay flag also passed to dateRangeString.
                                Text(dateRangeString(it.startDateTime.date, it.endDateTime.date, it.startDateTime.time, it.endDateTime.time, it.allDay),
                                    style = TextDefaults.defaultTextStyle.copy(color = GlanceTheme.colors.onPrimaryContainer))
                            }
                        }
                    }
                }
            }
        }
    }
}
