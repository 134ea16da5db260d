/*
 * Holds one event's minute range within the day and its column placement.
 */
package com.calrivik.calendar.ui

data class PositionedEvent(
    val instanceID: Long,
    val eventID: Long,
    val title: String,
    val color: Int,
    val startMinutes: Int,
    val endMinutes: Int,
    val columnIndex: Int,
    val totalColumns: Int
)
