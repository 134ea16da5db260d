/*
 * Turns a day's event instances into minute ranges within that day and groups overlapping ranges
 * into clusters. It then gives each range a column, so overlapping events sit side by side. Ranges
 * are sorted by start, then end. A sweep merges into the current cluster every range that starts
 * before the cluster's running end. Within each cluster, a priority queue of end times frees
 * columns for reuse. Every event in a cluster gets that cluster's column count.
 */
package com.calrivik.calendar.ui

import com.calrivik.calendar.Instance
import java.util.PriorityQueue
import kotlinx.datetime.LocalDate

fun computePositionedEventsForDay(instances: List<Instance>, day: LocalDate): List<PositionedEvent> {
    // normalize to a day slice (minutes)
    data class Slice(val instanceID: Long, val eventID: Long, val title: String, val color: Int, val start: Int, val end: Int)

    val slices = mutableListOf<Slice>()
    for (inst in instances) {
        /**
         * The first span day uses the real start time; later days start at 0. The last span day
         * uses the real end time; earlier days end at 1440. For example, 22:00 to 02:00 the next
         * day gives 1320–1440, then 0–120.
         */
        val startM = if (day == inst.spanDays.first()) inst.startDateTime.hour * 60 + inst.startDateTime.minute else 0
        val endM = if (day == inst.spanDays.last()) inst.endDateTime.hour * 60 + inst.endDateTime.minute else 24*60
        val s = startM.coerceAtLeast(0).coerceAtMost(24*60)
        val e = endM.coerceAtLeast(0).coerceAtMost(24*60)
        /**
         * Zero-length or inverted ranges produce no slice.
         */
        if (s < e) slices += Slice(inst.id, inst.eventID, inst.eventTitle, inst.color, s, e)
    }
    if (slices.isEmpty()) return emptyList()

    // sort by start, then end
    val indexed = slices.withIndex().sortedWith(compareBy({ it.value.start }, { it.value.end }))
    // build clusters of overlapping events
    data class Range(val idx: Int, val start: Int, val end: Int, val slice: Slice)
    val ranges = indexed.mapIndexed { idx, iv -> Range(idx, iv.value.start, iv.value.end, iv.value) }

    val clusters = mutableListOf<MutableList<Range>>()
    var cluster = mutableListOf<Range>()
    var clusterEnd = -1
    for (r in ranges) {
        if (cluster.isEmpty()) {
            cluster.add(r)
            clusterEnd = r.end
        } else {
            // The comparison is strict, so a range starting exactly at the cluster's end opens a
            // new cluster.
            if (r.start < clusterEnd) {
                cluster.add(r)
                clusterEnd = maxOf(clusterEnd, r.end)
            } else {
                clusters.add(cluster)
                cluster = mutableListOf(r)
                clusterEnd = r.end
            }
        }
    }
    // Flushes the final cluster, which the loop never closes itself.
    if (cluster.isNotEmpty()) clusters.add(cluster)

    val result = mutableListOf<PositionedEvent>()
    // process each cluster separately so columns restart per-cluster
    for (cl in clusters) {
        // sort cluster events by start, then end
        val active = PriorityQueue<Pair<Int, Int>>(compareBy { it.first }) // (endMinute, column)
        val freeColumns = ArrayDeque<Int>()
        var totalColumns = 0
        val workingPositioned = mutableListOf<PositionedEvent>()

        for (r in cl.sortedWith(compareBy({ it.start }, { it.end }))) {
            // free columns for events that ended at or before this start
            while (active.isNotEmpty() && active.peek().first <= r.start) {
                val (_, col) = active.poll()
                freeColumns.addLast(col)
            }
            // Reuses the most recently freed column, otherwise opens a new one; totalColumns ends
            // as the number of columns opened.
            val col = if (freeColumns.isNotEmpty()) freeColumns.removeLast() else totalColumns++
            active.add(r.end to col)
            // The -1 total is a placeholder until the cluster's column count is known.
            workingPositioned += PositionedEvent(r.slice.instanceID, r.slice.eventID, r.slice.title, r.slice.color, r.start, r.end, col, -1)
        }

        // now set totalColumns equal to the number of columns used in this cluster
        for (pe in workingPositioned) {
            result += pe.copy(totalColumns = totalColumns)
        }
    }

    return result
}
