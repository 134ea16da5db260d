/*
 * Draws a scrollable week view of calendar instances. The shown week comes from a fixed anchor
 * date plus a week offset; swipes change the offset, and the go-to-date result resets both. Each
 * time the pane composes, it loads the Sunday-to-Saturday instances, drops those whose event is
 * unknown or whose calendar is hidden, and splits them into all-day and timed groups. It then
 * feeds WeekHeader, AllDayRow and HourlyGrid. The hour-label rail and the grid share one
 * ScrollState, and the rail is pushed down by the measured height of the header and all-day row so
 * that its labels line up with the grid rows. Before it opens an event or the editor, it saves the
 * shown date to the view model so the same week can be restored later.
 */
package com.calrivik.calendar.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.navigation3.runtime.NavBackStack
import com.calrivik.calendar.Calendar
import com.calrivik.calendar.ContactViewModel
import com.calrivik.calendar.Event
import com.calrivik.calendar.Instance
import com.calrivik.calendar.R
import com.calrivik.calendar.Route
import com.calrivik.calendar.vutil.ResultEffect
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(viewModel: ContactViewModel, backStack: NavBackStack<Route>) {
    val context = LocalContext.current
    val events by viewModel.events.collectAsState()
    val calendars by viewModel.calendars.collectAsState()
    val visibility by viewModel.calendarVisibility.collectAsState()
    val lastDate by viewModel.lastViewedDate.collectAsState()
    // These lookups are rebuilt on every recomposition, so they always match the latest collected
    // lists.
    val calendarsById = calendars.associateBy { it.id }
    // Every event must carry an id, because a null id throws here while the map is being built.
    val eventsById = events.associateBy { it.id!! }

    // Initialize focused date from saved date or today
    val initialDate = lastDate ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    // The anchor is captured once by remember, so a later change to lastDate does not move it;
    // only the go-to-date result rewrites it.
    val viewAhead = remember { mutableStateOf(initialDate) }
    // Counts the weeks swiped away from the anchor: negative for earlier weeks, positive for later
    // ones.
    val viewAheadOffset = remember { mutableStateOf(0) }
    // The anchor moved by the weeks swiped, so a date in the shown week
    fun shownDate() = viewAhead.value.plus(DatePeriod(days = viewAheadOffset.value * 7))

    // Scroll state for the hourly grid
    val scrollState = rememberScrollState()

    // Handle date picker result
    ResultEffect<LocalDate>("GotoDate") { viewAhead.value = it; viewAheadOffset.value = 0 }

    // The title and the pane each derive the week start from the same anchor and offset, so both
    // always show the same week.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val date = viewAhead.value
                    val dayOfWeekNumber = date.dayOfWeek.ordinal
                    val sundayNumber = DayOfWeek.SUNDAY.ordinal
                    val daysToSubtract = (dayOfWeekNumber - sundayNumber + 7) % 7

                    val sunday = if (daysToSubtract != 0) {
                        // The kotlinx DayOfWeek ordinals run from Monday as 0 to Sunday as 6, so
                        // the formula reduces to (ordinal + 1) % 7. For a Wednesday (ordinal 2),
                        // it steps back 3 days to the Sunday before.
                        date.minus(DatePeriod(days = daysToSubtract))
                    } else {
                        // A Sunday anchor gives 0 and is already the week start.
                        date
                    }

                    val weekStart = sunday.plus(DatePeriod(days = viewAheadOffset.value * 7))
                    val monthName = MonthNames.ENGLISH_ABBREVIATED.names[weekStart.month.number - 1]
                    Row(modifier = Modifier.clickable {
                        // The dialog receives the anchor shifted by whole weeks, which may be any
                        // weekday of the shown week rather than its Sunday.
                        backStack.add(Route.Calendar.GotoDialog(shownDate()))
                    }, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The label uses the month of the week's Sunday, so a week from Mar 29 to
                        // Apr 4 is labelled with March.
                        Text("$monthName ${weekStart.year}", fontWeight = FontWeight.Bold)
                        Icon(Icons.Default.ArrowDropDown, null)
                    }
                },
                actions = {
                    IconButton(onClick = { backStack.add(Route.Settings) }) {
                        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                viewModel.setLastViewedDate(shownDate())
                backStack.add(Route.EditEvent(null))
            }) { Icon(Icons.Default.Add, stringResource(R.string.addEvent)) }
        },
        contentWindowInsets = WindowInsets()
    ) { innerPadding->
        val yOffset = remember{ mutableStateOf(0.dp) }
        // Holds the horizontal drag distance in pixels summed over one gesture; only its sign is
        // read when the drag ends.
        val dragOffsetX = remember { mutableStateOf(0f) }
        Row(Modifier.padding(innerPadding).fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Column {
                // Its height is the y offset measured under the all-day row, so the first hour
                // label sits level with the first grid row.
                Spacer(Modifier.height(yOffset.value))
                // Hour labels rail, scrolled together with the hourly grid
                Column(Modifier.verticalScroll(scrollState)) {
                    for (h in 0 until 24) {
                        val h12 = when {
                            // Converts to a 12-hour clock: 0 becomes "12 AM", 12 becomes "12 PM",
                            // and 13 becomes "1 PM".
                            h == 0 -> "12 AM"
                            h < 12 -> "$h AM"
                            h == 12 -> "12 PM"
                            else -> "${h-12} PM"
                        }
                        // The 56dp height equals hourHeight in HourlyGrid, which keeps each label
                        // level with its grid row while both scroll together.
                        Box(Modifier.size(56.dp)) {
                            Text(h12, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            // The pointerInput block is keyed on Unit, so the detector is never restarted. It
            // still sees current values because it reads and writes the state objects directly.
            Box(Modifier.fillMaxSize()
                .pointerInput(Unit) {
                    // Horizontal swipe switches to the previous or next week
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            when {
                                // A drag to the right (positive) moves to the earlier week and a
                                // drag to the left moves to the later one. Any nonzero distance
                                // counts, and a drag of exactly zero leaves the week unchanged.
                                dragOffsetX.value > 0f -> viewAheadOffset.value--
                                dragOffsetX.value < 0f -> viewAheadOffset.value++
                            }
                            dragOffsetX.value = 0f
                        },
                        onHorizontalDrag = { _, dragAmount -> dragOffsetX.value += dragAmount }
                    )
                }) {
                // Calendar pane: week header + all-day row + scrollable hourly grid
                AnimatedContent(viewAheadOffset.value, transitionSpec = {
                    if(targetState > initialState) {
                        (slideInHorizontally(tween(300)){it} + fadeIn()).togetherWith(slideOutHorizontally(
                            tween(300)){-it} + fadeOut())
                    } else {
                        (slideInHorizontally(tween(300)){-it} + fadeIn()).togetherWith(slideOutHorizontally(
                            tween(300)){it} + fadeOut())
                    }
                }) {
                    // Inside AnimatedContent, `it` is the week offset that this copy of the
                    // content was created for.
                    val date = viewAhead.value
                    val dayOfWeekNumber = date.dayOfWeek.ordinal
                    val sundayNumber = DayOfWeek.SUNDAY.ordinal
                    // This is the same Sunday computation as in the title: for a Saturday (ordinal
                    // 5) it subtracts 6 days.
                    val daysToSubtract = (dayOfWeekNumber - sundayNumber + 7) % 7

                    val sunday = if (daysToSubtract != 0) {
                        date.minus(DatePeriod(days = daysToSubtract))
                    } else {
                        date
                    }

                    // The week is built from the content's own offset rather than the live state,
                    // so the outgoing copy keeps showing its old week while it slides out.
                    val weekStart = sunday.plus(DatePeriod(days = it * 7))
                    // Generate dates for the week (Sun..Sat)
                    val daysOfWeek = (0..6).map { weekStart.plus(DatePeriod(days = it)) }

                    // Fetch instances for the week range
                    val start = daysOfWeek.first().atStartOfDayIn(TimeZone.currentSystemDefault())
                    // The end bound is midnight at the start of the day after Saturday, so
                    // Saturday's late instances fall inside the range.
                    val end = daysOfWeek.last().atEndOfDayIn(TimeZone.currentSystemDefault())
                    // The query runs during composition, so it is repeated on every recomposition
                    // and every animation copy of the pane.
                    val instances = Instance.getInstances(context, start, end)
                    // Filter instances by visible calendars
                    val filteredInstances = instances.filter { instance -> eventsById.containsKey(instance.eventID) }
                        .filter { instance ->
                            val event = eventsById[instance.eventID]!!
                            // A calendar that has no entry in the visibility map is treated as
                            // visible.
                            visibility[event.calendarID] ?: true
                        }

                    // Separate all-day vs timed
                    val (allDayEvents, timedEvents) = filteredInstances.partition { instance -> instance.allDay }

                    // Group all-day instances by date
                    val allDayByDay = daysOfWeek.associateWith { day -> allDayEvents.filter { instance -> instance.spanDays.contains(day) } }

                    // group timed stuff by day and hour
                    val dayHourInstances = daysOfWeek.associateWith { day -> timedEvents.filter { instance -> instance.spanDays.contains(day) }.groupBy { instance -> instance.startDateTime.hour } }

                    // Each day in an instance's spanDays receives that instance, so a multi-day
                    // instance shows up under every day of the week it covers. Timed instances are
                    // keyed by their start hour.
                    Column(Modifier.fillMaxSize()) {
                        WeekHeader(daysOfWeek)
                        val density = LocalDensity.current
                        // Opening an event first saves the shown date, so that returning to this
                        // screen restores the same week.
                        AllDayRow(allDayByDay, eventsById, calendarsById, daysOfWeek, onClickEvent = {
                            viewModel.setLastViewedDate(shownDate())
                            backStack.add(Route.Event(it))
                        })
                        // It records this spacer's y within the column, which is the combined
                        // height of the header and the all-day row; the hour rail reads that value
                        // as its top padding.
                        Spacer(Modifier.onGloballyPositioned {
                            yOffset.value = with(density) {
                                it.positionInParent().y.toDp()
                            }
                        })

                        // The scroll state is shared with the hour rail, so scrolling either one
                        // moves both.
                        HourlyGrid(
                            dayHourInstances,
                            daysOfWeek,
                            scrollState,
                            onClickEvent = {
                                viewModel.setLastViewedDate(shownDate())
                                backStack.add(Route.Event(it))
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the next day's midnight in the given zone, so the span is 23 or 25 hours on days when
 * daylight saving time changes.
 */
fun LocalDate.atEndOfDayIn(timeZone: TimeZone): Instant = plus(DatePeriod(days = 1)).atStartOfDayIn(timeZone)

/**
 * Shows one weighted column per date, containing a grey weekday label and the day of the month.
 */
@Composable
private fun WeekHeader(
    weekDays: List<LocalDate>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        for (d in weekDays) {
            // The label is the first three letters of the enum name, such as "SUN", in upper case
            // and unaffected by the device locale.
            val label = d.dayOfWeek.name.take(3)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(label, fontSize = 12.sp, color = Color.Gray)
                Text(d.day.toString(), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Stacks each day's all-day instances in a weighted column. Its spacing matches WeekHeader, so the
 * columns line up with the day labels above them.
 */
@Composable
private fun AllDayRow(
    eventsByDay: Map<LocalDate, List<Instance>>,
    eventsById: Map<Long, Event>,
    calendarsById: Map<Long, Calendar>,
    weekDays: List<LocalDate>,
    onClickEvent: (Instance) -> Unit,
) {
    val rowPadding = 4
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rowPadding.dp), verticalAlignment = Alignment.Top) {
        for (day in weekDays) {
            // A day that is missing from the map is handled like a day with no items.
            val items = eventsByDay[day] ?: emptyList()
            Column(Modifier.weight(1f)) {
                if (items.isEmpty()) {
                    // An empty day still gets a 32dp bordered box, so the row keeps its height and
                    // the grid below does not shift up.
                    Box(Modifier.height(32.dp).border(1.dp, Color.DarkGray))
                } else {
                    Column {
                        for (inst in items) {
                            // The upstream filter keeps only instances whose event is in
                            // eventsById, so this lookup succeeds for those instances.
                            val event = eventsById[inst.eventID]!!
                            // An event's own color takes priority. Otherwise its calendar's color
                            // is used, which requires that calendar to be present in
                            // calendarsById.
                            val argb = event.color ?: calendarsById[event.calendarID]!!.color
                            // Because padding comes before the border in the chain, the 4dp gap
                            // lies outside the bordered box and separates the stacked chips.
                            Box(
                                modifier = Modifier
                                    .padding(bottom = rowPadding.dp)
                                    .border(1.dp, Color.Black)
                                    .background(Color(argb))
                                    .height(28.dp)
                                    .clickable { onClickEvent(inst) }
                                    .fillMaxWidth()
                            ) {
                                Text(
                                    event.title.ifEmpty { "(No title)" },
                                    modifier = Modifier.padding(rowPadding.dp),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }

            }
        }
    }
}

/**
 * For each day, it draws 24 fixed-height slots and then overlays the timed instances at offsets
 * worked out from minutes and overlap columns.
 */
@Composable
private fun HourlyGrid(
    eventsByHourByDay: Map<LocalDate, Map<Int, List<Instance>>>,
    weekDays: List<LocalDate>,
    scrollState: ScrollState,
    onClickEvent: (Instance) -> Unit,
) {
    val borderColor = Color(0xFF222222)
    val slotBg = Color(0xFF0F0F0F)
    // The grid height is 24 × 56dp = 1344dp, which the hour rail matches row for row.
    val hourHeight = 56.dp
    val minEventHeight = 18.dp
    val minColumnWidth = 56.dp

    Column(Modifier.fillMaxSize().verticalScroll(scrollState)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (day in weekDays) {
                // The hour groups are flattened back into one list. distinctBy then removes
                // repeats of the same instance id before the overlap layout runs.
                val dayEvents = eventsByHourByDay[day]?.values?.flatten() ?: emptyList()
                val positionedEvents = computePositionedEventsForDay(dayEvents.distinctBy { it.id }, day)
                Box(Modifier.weight(1f)) {
                    Column  {
                        for (h in 0 until 24) {
                            Box(
                                modifier = Modifier
                                    .height(hourHeight)
                                    .fillMaxWidth()
                                    .border(1.dp, borderColor)
                                    .background(slotBg)
                            )
                        }
                    }

                    // Overlay events
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // This is the width of one day's column, which every horizontal offset and
                        // width is scaled against.
                        val colWidth = this@BoxWithConstraints.maxWidth

                        for (pe in positionedEvents) {
                            // Map minutes to Y
                            val timedEvent = dayEvents.first { it.id == pe.instanceID }
                            // A start of 90 minutes gives 56dp × 1.5 = 84dp from the top of the
                            // day.
                            val topOffset = hourHeight * (pe.startMinutes / 60f)
                            val duration = (pe.endMinutes - pe.startMinutes) / 60f
                            // A 10-minute instance would be 56 × 10/60 ≈ 9.3dp high, so it is
                            // raised to 18dp to stay readable and clickable.
                            val eventHeight = (hourHeight * duration).coerceAtLeast(minEventHeight)
                            val slotWidthFraction = 1f / pe.totalColumns
                            // With 3 columns, index 1 and a 90dp column width, the box starts at
                            // 30dp.
                            val offsetX = colWidth * (pe.columnIndex * slotWidthFraction)
                            // In that same case, the 30dp share is raised to 56dp, so the box
                            // extends across its neighbour's slot.
                            val eventWidth = (colWidth * slotWidthFraction).coerceAtLeast(minColumnWidth)
                            // The zIndex grows by 0.01 per column index, so a box in a later
                            // column is drawn above one in an earlier column where they overlap.
                            Box(
                                modifier = Modifier
                                    .offset(x = offsetX, y = topOffset)
                                    .width(eventWidth)
                                    .height(eventHeight)
                                    .padding(2.dp)
                                    .zIndex(1f + pe.columnIndex * 0.01f)
                                    .border(1.dp, Color.Black)
                                    .background(Color(pe.color))
                                    .clickable(true) { onClickEvent(timedEvent) }
                            ) {
                                // Titles are limited to two lines; a short box may still clip
                                // them, because its height comes only from the duration.
                                Text(
                                    pe.title.ifEmpty { "(No title)" },
                                    modifier = Modifier.padding(6.dp),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    maxLines = 2
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
